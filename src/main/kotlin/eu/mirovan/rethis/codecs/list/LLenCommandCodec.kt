/*
 * Encodes LLEN as a fixed two-element RESP array marked as a non-blocking read, can tag it with
 * the key's cluster slot, and decodes the integer reply.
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
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object LLenCommandCodec {
    /**
     * The two elements are the command name and the key, so encode writes only the key after this
     * header.
     */
    private val COMMAND_HEADER = "*2\r\n$4\r\nLLEN\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            
            writeBulkString(key.toByteArray(charset))
            
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "LLEN")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        // validateSlot starts from null because there is just one key, and modulo 16384 keeps the
        // slot within the cluster range.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key).withSlot(slot % 16_384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        // In Redis the integer is the list length, or zero for a missing key; any other reply type
        // throws UnexpectedResponseType.
        return when (val code = parseCode(input, RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", tryInferCause(input, code))
        }
    }
}
