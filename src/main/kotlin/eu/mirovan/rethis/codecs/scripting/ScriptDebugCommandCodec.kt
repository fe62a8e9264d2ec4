/*
 * Builds the SCRIPT DEBUG request as a RESP array of three bulk strings, the fixed SCRIPT and
 * DEBUG words followed by the mode, and reads the server's simple-string reply back as a Boolean.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.scripting.ScriptDebugMode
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

object ScriptDebugCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * *3 covers SCRIPT, DEBUG and the mode.
     */
    private val COMMAND_HEADER = "*3\r\n\$6\r\nSCRIPT\r\n\$5\r\nDEBUG\r\n".encodeToByteArray()

    fun encode(charset: Charset, mode: ScriptDebugMode): CommandRequest = Buffer().run {
        write(COMMAND_HEADER)
        // The mode goes out as its toString text in the caller's charset; it is the third element
        // that the *3 header counts.
        writeBulkString(mode.toString().toByteArray(charset))
        CommandRequest(
            this,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SCRIPT DEBUG",
        )
    }

    /**
     * Delegates straight to encode, so the returned request carries no slot.
     */
    fun encodeWithSlot(charset: Charset, mode: ScriptDebugMode): CommandRequest = encode(charset, mode)

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            // Only an exact "OK" yields true; any other simple string yields false rather than
            // throwing.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
