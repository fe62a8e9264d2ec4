/*
 * Builds the request for SLOWLOG RESET and turns its reply into a Boolean. encode writes a fixed,
 * pre-encoded header into a new Buffer marked as a non-blocking write. decode reads a RESP simple
 * string and returns true only when it equals OK; it throws UnexpectedResponseType for other reply
 * types.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

object SlowLogResetCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        return CommandRequest(
            buffer,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SLOWLOG RESET",
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {
        return encode(charset)
    }

    fun decode(input: Buffer, charset: Charset): Boolean {
        return when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            // Any other simple-string text gives false rather than an exception.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code).let { it == "OK" }
            else -> throw UnexpectedResponseType(
                "Expected [SIMPLE_STRING] but got $code",
                input.tryInferCause(code)
            )
        }
    }

    /**
     * The same two-element array and $7 SLOWLOG prefix as LEN, then $5 for the 5-byte RESET.
     */
    private val COMMAND_HEADER = "*2\r\n$7\r\nSLOWLOG\r\n\$5\r\nRESET\r\n".encodeToByteArray()
}
