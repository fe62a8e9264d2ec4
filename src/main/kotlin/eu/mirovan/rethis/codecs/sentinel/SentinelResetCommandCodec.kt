/*
 * Builds the RESP request for SENTINEL RESET with a name pattern and reads its integer reply.
 * encode writes a fixed header for a three-element array and then the pattern, encoded with the
 * given charset, as the last bulk string; decode needs an integer reply and turns it into a
 * Boolean.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object SentinelResetCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        pattern: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(pattern.toByteArray(charset))
        return CommandRequest(
            buffer,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SENTINEL RESET"
        )
    }

    /**
     * No slot is taken here, so this builds the same request as encode.
     */
    public fun encodeWithSlot(
        charset: Charset,
        pattern: String,
    ): CommandRequest = encode(
        charset, pattern
    )

    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        
        when (code) {
            // A count of 0, meaning no master matched, gives false; a count of 2 gives true.
            RespCode.INTEGER -> {
                // The reply counts the masters that matched the pattern and were reset.
                return IntegerDecoder.decode(input, charset, code) > 0
            }
            else -> {
                // Any other reply type raises, with a cause inferred from the rest of the input.
                throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
            }
        }
    }

    /**
     * $8 and $5 are the byte lengths of SENTINEL and RESET; the third element is the pattern.
     */
    private val COMMAND_HEADER: ByteArray =
        "*3\r\n\$8\r\nSENTINEL\r\n\$5\r\nRESET\r\n".encodeToByteArray()
}
