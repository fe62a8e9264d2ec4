/*
 * Encodes an ECHO request that carries one caller-supplied message and decodes the echoed bulk
 * string reply. The prebuilt header declares a two-element array, so exactly one bulk string must
 * follow it, and encode appends that string. Decoding checks the RESP type code first and throws
 * UnexpectedResponseType for anything but a bulk string.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

public object EchoCommandCodec {
    private val COMMAND_HEADER = "*2\r\n\$4\r\nECHO\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(charset: Charset, message: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // The message is turned into bytes with the caller's charset, so decode needs the same
        // charset to read the echoed text back unchanged.
        buffer.writeBulkString(message.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ECHO")
    }

    public fun encodeWithSlot(charset: Charset, message: String): CommandRequest = encode(charset, message)

    public fun decode(input: Buffer, charset: Charset): String {
        val code = parseCode(input, RespCode.BULK)
        return when (code) {
            RespCode.BULK -> BulkStringDecoder.decode(input, charset, code)
            else ->
                throw UnexpectedResponseType(
                    "Expected [BULK] but got ${code}",
                    input.tryInferCause(code),
                )
        }
    }
}
