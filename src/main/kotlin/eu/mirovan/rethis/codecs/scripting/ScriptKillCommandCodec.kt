/*
 * Builds the fixed RESP request for SCRIPT KILL and turns the server's reply into a Boolean:
 * encode wraps constant bytes in a new Buffer inside a CommandRequest, and decode accepts only a
 * simple-string reply.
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

object ScriptKillCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * This is a two-element RESP array, where each "$n" is the byte length of the word after it: 6
     * for SCRIPT and 4 for KILL.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nSCRIPT\r\n\$4\r\nKILL\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest = Buffer().run {
        write(COMMAND_HEADER)
        CommandRequest(
            this,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SCRIPT KILL",
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            // Yields true only for the exact text "OK"; any other simple string gives false rather
            // than an error.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
