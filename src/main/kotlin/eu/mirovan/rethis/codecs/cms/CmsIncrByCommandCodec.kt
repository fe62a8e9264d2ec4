/*
 * Builds the RESP request for CMS.INCRBY and reads its reply. encode counts the arguments first,
 * because the array header that holds the count must come before them. It then writes the command,
 * the key and one name/increment pair per CmsIncrement. encodeWithSlot adds a cluster slot taken
 * from the key, and decode accepts only an array of longs.
 */
package eu.mirovan.rethis.codecs.cms

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.response.cms.CmsIncrement
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.INCRBY command.

object CmsIncrByCommandCodec {
    /**
     * Pre-encoded bulk string for the command name, where 10 is the byte length of CMS.INCRBY. It
     * has no array header because the element count depends on the items.
     */
    private val COMMAND_HEADER = "\$10\r\nCMS.INCRBY\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg items: CmsIncrement): CommandRequest {
        // The command name and key count as 2, and each item adds 2 (its name and its increment),
        // so two items give 6.
        var argCount = 0
        argCount += 1
        argCount += 1
        for (entry in items) {
            argCount += 1
            argCount += 1
        }

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        for (entry in items) {
            buffer.writeBulkString(entry.item.toByteArray(charset))
            buffer.writeLongArg(entry.increment, charset)
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CMS.INCRBY")
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg items: CmsIncrement): CommandRequest {
        return encode(charset, key, *items).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset): List<Long> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayLongDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", tryInferCause(input, code))
        }
    }
}
