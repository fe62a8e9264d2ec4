/*
 * Encodes FT.DICTDEL, which sends a dictionary name and the terms to remove, and decodes the
 * integer reply into a Long. encode computes the element count first, so the array header matches
 * the bulk strings that follow. The request is marked as a non-blocking WRITE. encodeWithSlot
 * builds the same request as encode.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtDictDelCommandCodec {

    private const val BLOCKING_STATUS = false
    /**
     * The command name as a RESP bulk string; 10 is the byte length of FT.DICTDEL.
     */
    @Suppress("ktlint")
    private val COMMAND_HEADER = "\$10\r\nFT.DICTDEL\r\n".encodeToByteArray()

    fun encode(charset: Charset, dict: String, vararg term: String): CommandRequest {
        // command name + dict + one per term
        var argCount = 1
        // Counts the dictionary. For dict d with terms x, y, z the header reads 1 + 1 + 3 = 5
        // elements.
        argCount++
        term.forEach { argCount++ }
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(dict.toByteArray(charset))
        term.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.DICTDEL")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, dict: String, vararg term: String) = encode(charset, dict, *term)

    fun decode(input: Buffer, charset: Charset): Long {
        // Any reply other than an integer throws UnexpectedResponseType, with tryInferCause giving
        // the cause.
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                input.tryInferCause(code),
            )
        }
    }
}
