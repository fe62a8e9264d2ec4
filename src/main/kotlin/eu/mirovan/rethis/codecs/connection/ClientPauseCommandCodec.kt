/*
 * Builds the RESP request for CLIENT PAUSE with a timeout and an optional mode, and decodes the
 * simple-string reply into a Boolean. The element count depends on the mode, so encode computes
 * the array header first and writes it before the shared CLIENT PAUSE words. That header must
 * match the number of bulk strings that follow.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.connection.ClientPauseMode
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for CLIENT PAUSE command.
 * Structure: CLIENT PAUSE <timeout> [mode]
 */
object ClientPauseCommandCodec {

    /**
     * Holds only the two command words, with no array header, since the element count is not
     * fixed.
     */
    private val COMMAND_HEADER = "$6\r\nCLIENT\r\n$5\r\nPAUSE\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        timeout: Long,
        mode: ClientPauseMode?,
    ): CommandRequest {
        // Two command words plus the timeout, plus one more when a mode is given. A call with a
        // mode gives 4, and a call without one gives 3.
        val argCount = 2 + 1 + (if (mode != null) 1 else 0)
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            // The timeout is written as a long argument encoded with the charset.
            writeLongArg(timeout, charset)
            // A null mode is left out entirely, which is why argCount drops by one in that case.
            if (mode != null) {
                writeBulkString(mode.toString().toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CLIENT PAUSE") }
    }

    fun encodeWithSlot(
        charset: Charset,
        timeout: Long,
        mode: ClientPauseMode?,
    ): CommandRequest = encode(charset, timeout, mode)

    fun decode(input: Buffer, charset: Charset): Boolean =
        input.run {
            when (val code = parseCode(RespCode.SIMPLE_STRING)) {
                RespCode.SIMPLE_STRING -> {
                    val response = SimpleStringDecoder.decode(input, charset, code)
                    // True only for the exact reply OK. Any other simple string gives false, while
                    // a reply of another type throws below.
                    response == "OK"
                }
                else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
}
