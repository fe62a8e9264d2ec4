/*
 * Encodes CMS.QUERY for a key and any number of items, and decodes the reply as an array of longs,
 * one per item. encode counts the arguments first because the array header must come before them.
 * encodeWithSlot adds the key's cluster slot.
 */
package eu.mirovan.rethis.codecs.cms

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.QUERY command.

object CmsQueryCommandCodec {
    private val COMMAND_HEADER = "\$9\r\nCMS.QUERY\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg item: String): CommandRequest {
        // The command and key count as 2, plus one per item, so three items give a *5 header and
        // no items give *2.
        var argCount = 0
        argCount += 1
        argCount += 1
        for (entry in item) {
            argCount += 1
        }

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Items are written in the order given, which is the order of the counts in the reply
        // array.
        for (entry in item) {
            buffer.writeBulkString(entry.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CMS.QUERY")
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg item: String): CommandRequest {
        return encode(charset, key, *item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset): List<Long> {
        // Any reply other than an array throws UnexpectedResponseType, and ArrayLongDecoder reads
        // the elements of an array reply.
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayLongDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", tryInferCause(input, code))
        }
    }
}
