/*
 * Builds the RESP request for DECRBY and reads its integer reply. encode writes a fixed
 * three-element header, then the key as a bulk string and the decrement through writeLongArg.
 * encodeWithSlot adds a cluster slot derived from the key alone, so the decrement never affects
 * routing. decode returns the reply as a Long.
 */
package eu.mirovan.rethis.codecs.string

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `DECRBY` command.
**/
object DecrByCommandCodec {
    fun encode(charset: Charset, key: String, decrement: Long): CommandRequest {
        val buffer = Buffer()

        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeLongArg(decrement, charset)

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "DECRBY")
    }

    fun encodeWithSlot(charset: Charset, key: String, decrement: Long): CommandRequest {
        // The slot starts as null and is handed to validateSlot together with the key's CRC16
        // value; only the key is hashed.
        var slot: Int? = null
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        // Taking the value modulo 16384 keeps the slot in the cluster range 0..16383.
        return encode(charset, key, decrement).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val type = parseCode(input, RespCode.INTEGER)
        // Only an INTEGER reply is decoded; any other type throws UnexpectedResponseType carrying
        // the inferred cause.
        return when (type) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    private val COMMAND_HEADER = "*3\r\n$6\r\nDECRBY\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
