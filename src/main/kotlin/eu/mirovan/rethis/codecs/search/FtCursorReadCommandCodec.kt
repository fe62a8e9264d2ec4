/*
 * Encodes FT.CURSOR READ with an optional COUNT and returns the raw decoded reply. The element
 * count depends on whether readSize is given, so it is computed before anything is written. The
 * request is a non-blocking READ. encodeWithSlot forwards to encode.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.RedisToken

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtCursorReadCommandCodec {

    private const val BLOCKING_STATUS = false
    @Suppress("ktlint")
    private val COMMAND_HEADER = "\$9\r\nFT.CURSOR\r\n\$4\r\nREAD\r\n".encodeToByteArray()

    fun encode(charset: Charset, index: String, cursorId: Long, readSize: Long?): CommandRequest {
        // two command words + index + cursor id, plus COUNT and its value when given
        var argCount = 2
        // Adds the index and the cursor id. When readSize is null the total stays 4; when readSize
        // is 100 it becomes 6, matching the COUNT and 100 written below.
        argCount++
        argCount++
        readSize?.also {
            argCount++
            argCount++
        }
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(index.toByteArray(charset))
        buffer.writeLongArg(cursorId, charset)
        // Uses the same null check as the count, so the header and the body always agree.
        readSize?.also {
            buffer.writeBulkString(RedisToken.COUNT)
            buffer.writeLongArg(it, charset)
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FT.CURSOR READ")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, index: String, cursorId: Long, readSize: Long?) = encode(charset, index, cursorId, readSize)
    /**
     * Returns whatever RTypeDecoder parses, without checking the reply type.
     */
    fun decode(input: Buffer, charset: Charset): RType= RTypeDecoder.decode(input, charset)
}
