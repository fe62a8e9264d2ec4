/*
 * Builds the RESP request for a single-member ZRANDMEMBER call on one key and decodes the reply
 * into one optional string. encode writes the fixed header and then the key as a bulk string.
 * encodeWithSlot reuses encode and attaches a cluster slot computed from the key's CRC16. decode
 * reads the reply's type code first and dispatches on it.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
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

object ZRandMemberCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val request = Buffer().apply {
            // The header announces a two-element array (the command name plus the key), so exactly
            // one more bulk string must follow it.
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
        }

        return CommandRequest(request, RedisOperation.READ, BLOCKING_STATUS, command = "ZRANDMEMBER")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        // The modulo keeps the slot within the 16384 Redis Cluster slots, 0 to 16383.
        return encode(charset, key).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): String? {
        // A missing key answers null; any other reply than a bulk string becomes
        // UnexpectedResponseType, with a cause inferred from the remaining buffer.
        val code = input.parseCode(RespCode.BULK)
        return when (code) {
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "*2\r\n\$11\r\nZRANDMEMBER\r\n".encodeToByteArray()
}
