/*
 * Encodes FUNCTION DELETE for one library name and turns the simple-string reply into a success
 * flag. The fixed prefix already declares a three-element array, so encode only appends the
 * library name. encodeWithSlot adds no slot and simply calls encode.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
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

internal object FunctionDeleteCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * Declares three items: FUNCTION, DELETE and the library name written after it.
     */
    private val COMMAND_HEADER = "*3\r\n\$8\r\nFUNCTION\r\n\$6\r\nDELETE\r\n".encodeToByteArray()

    fun encode(charset: Charset, libraryName: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(libraryName.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FUNCTION DELETE")
    }

    fun encodeWithSlot(charset: Charset, libraryName: String): CommandRequest =
        encode(charset, libraryName)

    fun decode(input: Buffer, charset: Charset): Boolean {
        // The expected type is passed in, and the code that is actually read is then checked
        // against it.
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        if (code == RespCode.SIMPLE_STRING) {
            val str = SimpleStringDecoder.decode(input, charset, code)
            // Only the exact text "OK" yields true; any other simple string yields false rather
            // than an error.
            return str == "OK"
        }

        // Every other reply type ends here, and tryInferCause uses the remaining buffer and the
        // code to build the cause.
        throw UnexpectedResponseType(
            "Expected [SIMPLE_STRING] but got $code",
            tryInferCause(input, code),
        )
    }
}
