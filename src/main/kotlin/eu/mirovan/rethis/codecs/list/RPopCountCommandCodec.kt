/*
 * Builds the RESP request for RPOP with an optional count, and turns the server's reply into a
 * list of strings. encode writes the array header, the fixed command name, the key and, only when
 * count is non-null, the count. encodeWithSlot calls encode and tags the result with the key's
 * cluster slot. decode accepts an array, a bulk string or a null reply, so the reply with a count
 * and the reply without one both become a single List<String>.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object RPopCountCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * The length prefix 4 must equal the byte length of the name RPOP, or the server misreads the
     * frame.
     */
    private val COMMAND_HEADER = "\$4\r\nRPOP\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String, count: Long?): CommandRequest {
        // Counts the RESP array elements as one for the name, one for the key and one more for a
        // count. For example, count 3 gives 3 and a null count gives 2. This must match what the
        // buffer below writes.
        val argsCount = run {
            var size = 0
            size += 1
            size += 1
            if (count != null) {
                size += 1
            }
            size
        }
        val payload =             Buffer().apply {
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            if (count != null) {
                writeLongArg(count, charset)
            }
        }

        return CommandRequest(payload, RedisOperation.WRITE, BLOCKING_STATUS, "RPOP")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        count: Long?,
    ): CommandRequest { 
        var slot: Int? = null
        // The slot comes from a CRC16 lookup over the key's bytes in the given charset, the same
        // bytes that encode writes.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        // The modulo keeps a non-negative slot within 0 to 16383, the Redis Cluster slot range.
        return encode(charset, key, count).withSlot(slot%16384)
    }

    /**
     * The popped elements; any other reply type throws, with a cause inferred from the reply.
     */
    fun decode(input: Buffer, charset: Charset): List<String> =
        when (val code = input.parseCode(RespCode.ARRAY)) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            // Without a count one element comes back as a bulk string; a missing key answers null.
            RespCode.BULK -> listOfNotNull(BulkStringDecoder.decodeNullable(input, charset, code))
            // A null reply also maps to an empty list, just as a null bulk string does.
            RespCode.NULL -> emptyList()
            else -> throw UnexpectedResponseType(
                "Expected [ARRAY] but got $code",
                cause = input.tryInferCause(code),
            )
        }

}
