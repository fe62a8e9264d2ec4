/*
 * Encodes BRPOP as a RESP array in a Buffer, flags it as a blocking write, can tag it with a
 * cluster slot, and leaves reply parsing to LPopDecoder.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.common.LPopDecoder
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object BrPopCommandCodec {
    private val COMMAND_HEADER = "$5\r\nBRPOP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = true

    fun encode(charset: Charset, vararg key: String, timeout: Double): CommandRequest {
        // One element for the command name, one per key and one for the timeout, so two keys give
        // 4.
        val argCount: Int = key.size + 1 + 1


        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)

            key.forEach {
                writeBulkString(it.toByteArray(charset))
            }
            // The timeout is sent as Double.toString text, so 1.5 becomes "1.5".
            writeBulkString(timeout.toString().toByteArray(charset))

        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "BRPOP")
    }

    fun encodeWithSlot(charset: Charset, vararg key: String, timeout: Double): CommandRequest {
        var slot: Int? = null
        // validateSlot gets each key's CRC16 together with the slot kept so far, and its result
        // becomes the new running slot.
        key.forEach {
            slot = validateSlot(slot, CRC16.lookup(it.toByteArray(charset)))
        }
        // With no keys the slot stays null and KeyAbsentException is thrown; otherwise the slot is
        // taken modulo 16384.
        return encode(charset, *key, timeout = timeout).withSlot((slot ?: throw KeyAbsentException("Expected key is not provided")) % 16_384)
    }

    fun decode(response: Buffer, charset: Charset): PopResult? = LPopDecoder.decode(response, charset)
}
