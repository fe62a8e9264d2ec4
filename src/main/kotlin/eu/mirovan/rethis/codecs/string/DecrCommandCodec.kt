/*
 * Builds the RESP request for DECR, which carries only a key, and reads its integer reply. encode
 * writes a two-element header followed by the key. encodeWithSlot tags that request with a slot
 * computed from the key's CRC16 value modulo 16384. decode accepts only an INTEGER reply and
 * returns it as a Long, throwing UnexpectedResponseType otherwise.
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
 * Codec for the redis `DECR` command.
**/
object DecrCommandCodec {
    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()

        // The header's count of two covers the command name and the key, so nothing else may be
        // written after the key.
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "DECR")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        return encode(charset, key).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val type = parseCode(input, RespCode.INTEGER)
        return when (type) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    private val COMMAND_HEADER = "*2\r\n$4\r\nDECR\r\n".encodeToByteArray()
    /**
     * This false value is passed into every CommandRequest this object builds.
     */
    private const val BLOCKING_STATUS = false
}
