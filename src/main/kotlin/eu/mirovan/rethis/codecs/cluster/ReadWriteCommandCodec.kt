/*
 * Sends the fixed one-word READWRITE command and reports whether the server replied with the
 * simple string OK.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

object ReadWriteCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "READWRITE")
    }

        /**
         * Delegates to encode; the slot variant produces the same bytes.
         */
        fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)
    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            // Only an exact OK gives true, and any other simple string gives false. Any
            // non-simple-string reply throws UnexpectedResponseType, with a cause inferred from
            // the buffer.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * This is the whole request, array prefix included, written as-is by encode with no further
     * arguments.
     */
    private val COMMAND_HEADER = "*1\r\n$9\r\nREADWRITE\r\n".encodeToByteArray()
}
