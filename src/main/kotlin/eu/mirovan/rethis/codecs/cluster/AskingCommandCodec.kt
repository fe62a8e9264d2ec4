/*
 * Builds the fixed ASKING request and turns its reply into a success flag. encode copies the
 * prebuilt header into a fresh Buffer and tags it as a non-blocking write, and encodeWithSlot only
 * delegates to encode. decode returns true just for a simple-string reply equal to OK, and throws
 * UnexpectedResponseType for any other reply type.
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

// This command has no direct key argument and operates within Redis Cluster
object AskingCommandCodec {
    /**
     * A complete RESP array of one bulk string: *1 is the element count and $6 is the byte length
     * of ASKING.
     */
    private val COMMAND_HEADER = "*1\r\n$6\r\nASKING\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "ASKING"
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    fun decode(input: Buffer, charset: Charset): Boolean =
        when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
}
