/*
 * Builds the fixed RESP request for QUIT and turns the server's simple-string reply into a
 * Boolean. encode copies a prebuilt byte header into a new Buffer and wraps it as a non-blocking
 * WRITE request. encodeWithSlot returns that same request, and decode checks the reply type before
 * it reads the text.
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

internal object QuitCommandCodec {
    /**
     * Ask the server to close the connection.
     */

    private const val BLOCKING_STATUS = false

    /**
     * A RESP array of one bulk string, where "$4" is the byte length of QUIT.
     */
    private val COMMAND_HEADER = "*1\r\n$4\r\nQUIT\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val cmd = Buffer()
        cmd.write(COMMAND_HEADER)

        return CommandRequest(
            data = cmd,
            operation = RedisOperation.WRITE,
            BLOCKING_STATUS,
            "QUIT",
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {
        return QuitCommandCodec
            .encode(charset)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        return when (code) {
            // This is true only when the reply text is exactly "OK"; any other simple string gives
            // false.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }
}
