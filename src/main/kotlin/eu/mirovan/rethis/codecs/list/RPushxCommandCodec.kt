/*
 * Builds the RESP request for RPUSHX, which appends string elements only to a list that already
 * exists, and reads its integer reply. encode writes the array header, the command name, the key
 * and then each element. encodeWithSlot tags that request with the key's cluster slot. decode
 * returns the Long from an integer reply and throws UnexpectedResponseType for any other reply
 * type.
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

object RPushxCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * The length prefix 6 matches the six bytes of the name RPUSHX.
     */
    private val COMMAND_HEADER = "\$6\r\nRPUSHX\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        vararg element: String,
    ): CommandRequest {
        // Counts two for the name and the key plus one per element, so one element gives 3.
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
                // Elements are encoded with the caller's charset, the same one used for the key.
                writeBulkString(elem.toByteArray(charset))
            }
        }

        return CommandRequest(payload, RedisOperation.WRITE, BLOCKING_STATUS, "RPUSHX")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg element: String,
    ): CommandRequest { 
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        // The modulo keeps a non-negative slot within 0 to 16383, the cluster slot range.
        return encode(charset, key, *element).withSlot(slot%16384)
    }

    fun decode(input: Buffer, charset: Charset): Long =
        when (val code = input.parseCode(RespCode.INTEGER)) {
            // Per Redis RPUSHX semantics, the integer is the list length after the push, or 0 when
            // the key did not exist and nothing was pushed.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                cause = input.tryInferCause(code),
            )
        }

}
