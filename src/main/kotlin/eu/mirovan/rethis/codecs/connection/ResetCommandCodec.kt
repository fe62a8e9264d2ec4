/*
 * Builds the fixed RESP request for RESET and returns the server's simple-string reply as text.
 * encode copies a prebuilt byte header into a new Buffer and wraps it as a non-blocking WRITE
 * request. encodeWithSlot gives the same request.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object ResetCommandCodec {
    /**
     * Resets the connection.
     */

    private const val BLOCKING_STATUS = false

    /**
     * "*1" declares a one-element array, and "$5" is the byte length of RESET.
     */
    private val COMMAND_HEADER = "*1\r\n$5\r\nRESET\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val cmd = Buffer()
        cmd.write(COMMAND_HEADER)

        return CommandRequest(
            data = cmd,
            operation = RedisOperation.WRITE,
            BLOCKING_STATUS,
            "RESET",
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {
        return ResetCommandCodec
            .encode(charset)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        return when (code) {
            // The text is returned as it is rather than compared. Any other type code throws
            // UnexpectedResponseType, with a cause inferred from the rest of the buffer.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }
}
