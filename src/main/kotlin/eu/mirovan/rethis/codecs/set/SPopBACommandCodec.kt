/*
 * Sends SPOP for a single key and returns the removed member as raw bytes instead of text. encode
 * writes a fixed two-element array. encodeWithSlot first derives the cluster slot from the key,
 * encoded in the same charset. decode accepts either a bulk string or a null reply and throws for
 * any other type.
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

object SPopBACommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Marked as a write because SPOP removes the member it returns.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SPOP")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var slot: Int? = null
        slot = slot validateSlot CRC16.lookup(key.toByteArray(charset))
        val request = encode(charset, key)
        return request withSlot slot % 16384
    }

    fun decode(input: Buffer, charset: Charset): ByteArray? {
        val code = input.parseCode(RespCode.BULK)
        return when (code) {
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(input, charset, code)
            // A missing key can come back as a RESP3 null, which maps straight to null here
            // instead of reaching the byte decoder.
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", tryInferCause(input, code))
        }
    }

    /**
     * Already holds the *2 array header, so encode only appends the key after it.
     */
    private val COMMAND_HEADER = "*2\r\n\$4\r\nSPOP\r\n".encodeToByteArray()
}
