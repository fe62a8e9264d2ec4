/*
 * Builds the RESP request for the LRANGE list command and turns its array reply into a list of
 * strings. encode writes a fixed header, then the key and the two index arguments, into a new
 * buffer, and marks the request as a non-blocking read. encodeWithSlot builds the same request and
 * also attaches a cluster slot taken from the key bytes. decode reads the reply type first, and
 * only an array reply reaches the string-array decoder.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object LRangeCommandCodec {

    public fun encode(charset: Charset, key: String, start: Long, stop: Long): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeLongArg(start, charset)
        buffer.writeLongArg(stop, charset)

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "LRANGE",
        )
    }

    public fun encodeWithSlot(charset: Charset, key: String, start: Long, stop: Long): CommandRequest {
        var slot: Int? = null
        // The key is hashed with the same charset encode uses, so the slot is computed from
        // exactly the bytes sent to the server.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        val request = encode(charset, key, start, stop)

        // Taking the value modulo 16384 keeps the slot within the Redis Cluster range 0..16383,
        // whatever the lookup returned.
        return request.withSlot(slot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): List<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Declares a four-element array (name, key, start, stop), so encode must append exactly three
     * arguments after it.
     */
    private val COMMAND_HEADER = "*4\r\n\$6\r\nLRANGE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
