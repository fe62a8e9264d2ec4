/*
 * Encodes an LREM request from a key, a count and an element, and decodes the integer reply as a
 * Long. encode writes the fixed header and then the three arguments in protocol order, and tags
 * the request as a non-blocking write. encodeWithSlot builds the same request and also attaches a
 * slot computed from the key. decode checks for an integer reply before parsing it.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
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

public object LRemCommandCodec {

    public fun encode(charset: Charset, key: String, count: Long, element: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        buffer.writeBulkString(key.toByteArray(charset))
        // The count sits between the two bulk strings, so the arguments must stay in the order
        // key, count, element.
        buffer.writeLongArg(count, charset)
        buffer.writeBulkString(element.toByteArray(charset))

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "LREM",
        )
    }

    public fun encodeWithSlot(charset: Charset, key: String, count: Long, element: String): CommandRequest {
        var slot: Int? = null
        // The slot is derived only from the key; the element plays no part in cluster routing.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        val request = encode(charset, key, count, element)

        return request.withSlot(slot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Any reply other than an integer, including an error reply, goes to the throwing
            // branch, where tryInferCause is given the buffer and the code.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * The array length 4 covers the name plus key, count and element, and the name is written as a
     * bulk string of four bytes.
     */
    private val COMMAND_HEADER = "*4\r\n\$4\r\nLREM\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
