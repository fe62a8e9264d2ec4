/*
 * Encodes the fixed CLIENT UNPAUSE request, marked as a write, and turns its reply into a Boolean.
 * Encoding only copies a prebuilt header into a fresh buffer, and the charset argument is not
 * used. Decoding reads the RESP type code first and accepts only a simple string.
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

public object ClientUnpauseCommandCodec {
    private val COMMAND_HEADER = "*2\r\n\$6\r\nCLIENT\r\n\$7\r\nUNPAUSE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CLIENT UNPAUSE")
    }

    /**
     * There is no key to hash into a slot, so this is the same as encode.
     */
    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.SIMPLE_STRING)
        return when (code) {
            // The result is true only when the status text is exactly OK; any other simple string
            // gives false instead of an error.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else ->
                throw UnexpectedResponseType(
                    "Expected [SIMPLE_STRING] but got ${code}",
                    input.tryInferCause(code),
                )
        }
    }
}
