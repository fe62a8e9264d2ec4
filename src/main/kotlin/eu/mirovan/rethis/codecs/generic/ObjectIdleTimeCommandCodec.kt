/*
 * Builds the OBJECT IDLETIME request for one key and turns its reply into a nullable Long. encode
 * writes a fixed header and then the key. encodeWithSlot calls encode and then tags the request
 * with the key's cluster slot. decode accepts an integer, a null, or a bulk string that it parses
 * as a number.
 */
package eu.mirovan.rethis.codecs.generic

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object ObjectIdleTimeCommandCodec {
    /**
     * The array count 3 covers OBJECT, IDLETIME and the key, so encode must write exactly one bulk
     * string after this header.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nOBJECT\r\n$8\r\nIDLETIME\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "OBJECT IDLETIME")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        var slot: Int? = null
        // The slot is hashed from the key's bytes in the given charset, the same encoding encode
        // uses, so the slot matches the key that is actually sent.
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))

        val request = encode(
            charset,
            key,
        )
        // Taking the value modulo 16384 keeps it within the cluster's slot count.
        return request.withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long? {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            RespCode.NULL -> null
            // A missing key answers the null bulk string `$-1` in RESP2.
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)?.toLong()

            else -> throw UnexpectedResponseType("Expected [INTEGER, NULL] but got $code", input.tryInferCause(code))
        }
    }
}
