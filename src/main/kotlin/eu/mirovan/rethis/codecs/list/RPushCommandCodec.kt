/*
 * Builds the RESP request for RPUSH from string elements and reads the integer reply. encode
 * writes the array header, the command name, the key and then each element in order.
 * encodeWithSlot adds the key's cluster slot to that request. decode returns the Long from an
 * integer reply and throws UnexpectedResponseType for any other reply type.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object RPushCommandCodec {
    private const val BLOCKING_STATUS = false

    private val COMMAND_HEADER = "\$5\r\nRPUSH\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        vararg element: String,
    ): CommandRequest {
        // Counts two for the name and the key plus one per element, so two elements give 4. With
        // no elements, only the name and the key are sent.
        val argsCount = run {
            var count = 0
            count += 1
            count += 1
            for (elem in element) {
                count += 1
            }
            count
        }
        val payload =             Buffer().apply {
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            for (elem in element) {
                // Each element is encoded with the same charset as the key, so the bytes stored
                // depend on the charset the caller passes.
                writeBulkString(elem.toByteArray(charset))
            }
        }

        return CommandRequest(payload, RedisOperation.WRITE, BLOCKING_STATUS, "RPUSH")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg element: String,
    ): CommandRequest { 
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        // The spread operator forwards the elements unchanged, and the modulo keeps a non-negative
        // slot within 0 to 16383.
        return encode(charset, key, *element).withSlot(slot%16384)
    }

    fun decode(input: Buffer, charset: Charset): Long =
        when (val code = input.parseCode(RespCode.INTEGER)) {
            // Per Redis RPUSH semantics, the integer is the list length after the push.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                cause = input.tryInferCause(code),
            )
        }

}
