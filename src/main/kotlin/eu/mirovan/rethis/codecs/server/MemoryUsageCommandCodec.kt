/*
 * Builds a MEMORY USAGE request for one key, with an optional SAMPLES count, and reads back a size
 * that may be null. encode writes the element count first, then the fixed words, the key and the
 * optional pair. encodeWithSlot also attaches a cluster slot derived from the key's CRC16 lookup.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import java.nio.charset.Charset
import kotlinx.io.Buffer
import io.ktor.utils.io.core.toByteArray

internal object MemoryUsageCommandCodec {
    /**
     * Leaves out the array header, because the element count depends on whether a count is given.
     */
    private val COMMAND_HEADER = "\$6\r\nMEMORY\r\n\$5\r\nUSAGE\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String, count: Long?): CommandRequest {
        val buffer = Buffer()
        // Two command words and the key, plus two more for SAMPLES and its value: key "k" with
        // count 5 gives 5 elements, and without a count it gives 3.
        buffer.writeArrayHeader(2 + 1 + (count?.let { 2 } ?: 0))
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        count?.let {
            buffer.writeBulkString(RedisToken.SAMPLES)
            buffer.writeLongArg(it, charset)
        }
        return CommandRequest(buffer, RedisOperation.READ, false, "MEMORY USAGE")
    }
    fun encodeWithSlot(charset: Charset, key: String, count: Long?): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
        val request = encode(charset, key, count)
        // Redis Cluster has 16384 hash slots
        return request.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long? = when (val rsCode = input.parseCode(RespCode.INTEGER)) {
        RespCode.INTEGER -> IntegerDecoder.decode(input, charset, rsCode)
        RespCode.NULL -> null
        // A bulk reply is read as text and parsed as a Long, so non-numeric text throws
        // NumberFormatException; a null result from decodeNullable gives null.
        RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, rsCode)?.toLong()
        else -> throw UnexpectedResponseType("Expected [INTEGER, NULL] but got $rsCode", input.tryInferCause(rsCode))
    }
}
