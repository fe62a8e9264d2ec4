/*
 * Encodes FT.CURSOR DEL for one index and cursor id and checks for a simple-string reply. Its
 * element count never varies, so the array header is part of the constant prefix. The request is a
 * non-blocking WRITE, and encodeWithSlot builds the same request as encode.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtCursorDelCommandCodec {

    private const val BLOCKING_STATUS = false
    // the header already carries the fixed array size of four elements
    @Suppress("ktlint")
    private val COMMAND_HEADER = "*4\r\n\$9\r\nFT.CURSOR\r\n\$3\r\nDEL\r\n".encodeToByteArray()

    /**
     * No writeArrayHeader call is made because COMMAND_HEADER already opens the array. Any extra
     * argument would need that prefix's count raised as well.
     */
    fun encode(charset: Charset, index: String, cursorId: Long): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(index.toByteArray(charset))
        // The cursor id is written through writeLongArg, not as a string the caller formats.
        buffer.writeLongArg(cursorId, charset)
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.CURSOR DEL")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, index: String, cursorId: Long) = encode(charset, index, cursorId)

    fun decode(input: Buffer, charset: Charset): String {
        // Any reply that is not a simple string throws UnexpectedResponseType.
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [SIMPLE_STRING] but got $code",
                input.tryInferCause(code),
            )
        }
    }
}
