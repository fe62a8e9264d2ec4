/*
 * Sends SRANDMEMBER without a count and returns one random member as raw bytes. The request is a
 * fixed two-element array marked as a read, since the member is not removed. encodeWithSlot
 * computes the cluster slot from the key bytes in the given charset and then delegates to encode.
 * decode reads the reply type and passes a bulk string to the byte decoder.
 */
package eu.mirovan.rethis.codecs.set

import eu.mirovan.rethis.shared.decoders.general.BulkByteArrayDecoder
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

object SRandMemberBACommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "SRANDMEMBER")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var slot: Int? = null
        // Hashes the key in the same charset used to write it, so the slot matches the bytes
        // actually sent.
        slot = slot validateSlot CRC16.lookup(key.toByteArray(charset))
        val request = encode(charset, key)
        return request withSlot slot % 16384
    }

    /**
     * A member as bytes; a missing key answers `$-1` in RESP2 and `_` in RESP3, both null.
     */
    fun decode(input: Buffer, charset: Charset): ByteArray? {
        val code = input.parseCode(RespCode.BULK)
        return when (code) {
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK] but got $code", tryInferCause(input, code))
        }
    }

    /**
     * Includes the array header, so only the key follows it in encode.
     */
    private val COMMAND_HEADER = "*2\r\n\$11\r\nSRANDMEMBER\r\n".encodeToByteArray()
}
