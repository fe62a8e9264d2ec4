/*
 * Encodes the argument-free FUNCTION KILL command and reports whether the server answered "OK".
 * The request is just the constant prefix copied into a new Buffer. encodeWithSlot adds no slot
 * and simply calls encode. decode follows the same simple-string check as the other FUNCTION
 * codecs.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object FunctionKillCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * A two-element array holding only FUNCTION and KILL, because the command takes no arguments.
     */
    private val COMMAND_HEADER = "*2\r\n\$8\r\nFUNCTION\r\n\$4\r\nKILL\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        // Marked as a non-blocking WRITE, under the name "FUNCTION KILL".
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FUNCTION KILL")
    }

    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        if (code == RespCode.SIMPLE_STRING) {
            val str = SimpleStringDecoder.decode(input, charset, code)
            // Any simple string other than "OK" gives false.
            return str == "OK"
        }

        // A different reply type throws, with its cause inferred from the buffer and the code.
        throw UnexpectedResponseType(
            "Expected [SIMPLE_STRING] but got $code",
            tryInferCause(input, code),
        )
    }
}
