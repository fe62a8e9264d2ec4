/*
 * Turns a CLIENT NO-TOUCH mode into a RESP request and reads the server's reply back as a Boolean.
 * encode writes a fixed header and then the mode, and decode expects a single simple-string reply.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.connection.ClientNoTouchMode
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for CLIENT NO-TOUCH command.
 * Structure: CLIENT NO-TOUCH <mode>
 */
object ClientNoTouchCommandCodec {

    /**
     * The header already declares an array of three elements (CLIENT, NO-TOUCH and the mode), so
     * encode must append exactly one bulk string after it.
     */
    private val COMMAND_HEADER = "*3\r\n\$6\r\nCLIENT\r\n\$8\r\nNO-TOUCH\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, enabled: ClientNoTouchMode): CommandRequest =
        Buffer().apply {
            write(COMMAND_HEADER)
            // The mode goes out as its toString text, encoded with the given charset.
            writeBulkString(enabled.toString().toByteArray(charset))
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CLIENT NO-TOUCH") }

    /**
     * No slot is derived here; the call only delegates to encode.
     */
    fun encodeWithSlot(charset: Charset, enabled: ClientNoTouchMode): CommandRequest = encode(charset, enabled)

    fun decode(input: Buffer, charset: Charset): Boolean =
        input.run {
            when (val code = parseCode(RespCode.SIMPLE_STRING)) {
                RespCode.SIMPLE_STRING -> {
                    val response = SimpleStringDecoder.decode(input, charset, code)
                    // This gives true only for the exact reply OK, and any other simple string
                    // gives false rather than an error.
                    response == "OK"
                }
                else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
}
