/*
 * Encodes FT.DICTADD, which sends a dictionary name followed by terms, and decodes an integer
 * reply as a Long. encode sizes the array header from the term count before it writes the command
 * name, the dictionary and the terms as bulk strings. The request is a non-blocking WRITE, and
 * encodeWithSlot returns what encode builds.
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

object FtDictAddCommandCodec {

    private const val BLOCKING_STATUS = false
    /**
     * Pre-encoded bulk string for the command name; 10 is the byte length of FT.DICTADD.
     */
    @Suppress("ktlint")
    private val COMMAND_HEADER = "\$10\r\nFT.DICTADD\r\n".encodeToByteArray()

    fun encode(charset: Charset, dict: String, vararg term: String): CommandRequest {
        // command name + dict + one per term
        var argCount = 1
        // Counts the dictionary. With dict d and terms a, b the total is 1 + 1 + 2 = 4; with no
        // terms it is 2, and only the name and the dictionary are sent.
        argCount++
        term.forEach { argCount++ }
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(dict.toByteArray(charset))
        term.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.DICTADD")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, dict: String, vararg term: String) = encode(charset, dict, *term)

    fun decode(input: Buffer, charset: Charset): Long {
        // Only an integer reply is accepted; it is returned as a Long, and any other code throws
        // UnexpectedResponseType.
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
