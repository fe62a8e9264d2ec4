/*
 * Builds RESP requests that ask whether a field exists in a hash, and turns the integer reply into
 * a Boolean. encode writes a fixed header holding both the three-element array header and the
 * command name, then the key and the field, and marks the request as a read. encodeWithSlot adds a
 * slot computed from the key's CRC16 lookup, and decode rejects any reply that is not an integer.
 */
package eu.mirovan.rethis.codecs.hash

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

object HExistsCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, key: String, field: String): CommandRequest {
        // The header already carries the fixed array length of three
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeBulkString(field.toByteArray(charset))
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "HEXISTS",
        )
    }

    fun encodeWithSlot(charset: Charset, key: String, field: String): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        // The modulo keeps the slot between 0 and 16383 when the lookup value is non-negative.
        return encode(charset, key, field).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Only a reply of exactly 1 yields true; 0 or any other integer yields false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "*3\r\n\$7\r\nHEXISTS\r\n".encodeToByteArray()
}
