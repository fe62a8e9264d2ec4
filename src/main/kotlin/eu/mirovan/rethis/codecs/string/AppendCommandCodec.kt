/*
 * Builds the RESP request for APPEND and reads its integer reply. encode writes a fixed header and
 * then the key and value as bulk strings. encodeWithSlot wraps encode and tags the request with a
 * cluster slot taken from the key's CRC16 value. decode turns the reply into a Long.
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
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `APPEND` command.
**/
object AppendCommandCodec {
    fun encode(charset: Charset, key: String, value: String): CommandRequest {
        val buffer = Buffer()

        // The header declares a three-element array, so exactly two bulk strings must follow it;
        // adding an argument means changing that count.
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(value.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "APPEND")
    }

    fun encodeWithSlot(charset: Charset, key: String, value: String): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        // The remainder keeps the slot within 0..16383; for example, a value of 20000 becomes
        // 3616.
        return encode(charset, key, value).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        // Any reply type other than INTEGER takes the else branch and throws, with a cause
        // inferred from the rest of the input.
        val type = parseCode(input, RespCode.INTEGER)
        return when (type) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    private val COMMAND_HEADER = "*3\r\n$6\r\nAPPEND\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
