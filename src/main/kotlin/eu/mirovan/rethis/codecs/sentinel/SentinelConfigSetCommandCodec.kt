/*
 * Encodes SENTINEL CONFIG SET with one name and one value, and reports whether the server answered
 * OK. encode writes the fixed five-element header followed by the name and the value as bulk
 * strings, in that order, and marks the request as a non-blocking WRITE. decode accepts only a
 * simple-string reply and throws UnexpectedResponseType for any other code.
 */
package eu.mirovan.rethis.codecs.sentinel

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

internal object SentinelConfigSetCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        name: String,
        value: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Name before value: the server reads the arguments by position, and the *5 header counts
        // exactly these two after the three fixed words.
        buffer.writeBulkString(name.toByteArray(charset))
        buffer.writeBulkString(value.toByteArray(charset))
        return CommandRequest(
            buffer,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SENTINEL CONFIG SET"
        )
    }

    public fun encodeWithSlot(
        charset: Charset,
        name: String,
        value: String,
    ): CommandRequest = encode(
        charset, name, value
    )

    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        when (code) {
            RespCode.SIMPLE_STRING -> {
                // True only for an exact "OK"; any other simple string gives false.
                return SimpleStringDecoder.decode(input, charset, code) == "OK"
            }
            else -> {
                throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
    }

    /**
     * "*5" counts SENTINEL, CONFIG, SET, the name and the value that encode appends.
     */
    private val COMMAND_HEADER: ByteArray =
        "*5\r\n\$8\r\nSENTINEL\r\n\$6\r\nCONFIG\r\n\$3\r\nSET\r\n".encodeToByteArray()
}
