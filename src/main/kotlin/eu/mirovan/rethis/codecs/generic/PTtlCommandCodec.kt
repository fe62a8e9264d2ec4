/*
 * Builds the PTTL request for one key as a two-element RESP array and turns the integer reply into
 * a Long. encode writes the fixed header and then the key, and marks the request as a non-blocking
 * read. encodeWithSlot encodes the same key and attaches a cluster slot taken from its CRC16.
 * decode accepts only an integer reply and throws UnexpectedResponseType for any other type.
 */
package eu.mirovan.rethis.codecs.generic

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
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object PTtlCommandCodec {
    /**
     * The "*2" prefix counts PTTL and the key.
     */
    private val COMMAND_HEADER = "*2\r\n$4\r\nPTTL\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // The header declares two elements, so exactly this one bulk string must follow it.
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "PTTL")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        // The key is hashed in the same charset that encode uses, so the slot follows the bytes
        // actually sent. The modulo keeps the slot within 0..16383; for example, 16390 becomes 6.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key).withSlot(slot % 16384)
    }

    /**
     * The remaining time to live in milliseconds; -1 when the key has no timeout, -2 when it is missing.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
