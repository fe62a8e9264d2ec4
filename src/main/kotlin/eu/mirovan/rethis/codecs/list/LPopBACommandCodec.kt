/*
 * Encodes a single-key LPOP and decodes the popped element as raw bytes, or as null when the reply
 * is null. encodeWithSlot wraps encode and adds the key's cluster slot. decode hands bulk replies
 * to BulkByteArrayDecoder and throws for any other code.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.BulkByteArrayDecoder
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
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object LPopBACommandCodec {
    /**
     * The header is fixed at two elements, the command and the key, so it can be kept as one
     * constant.
     */
    private val COMMAND_HEADER = "*2\r\n\$4\r\nLPOP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buf =
            Buffer().apply {
                write(COMMAND_HEADER)
                writeBulkString(key.toByteArray(charset))
            }
        return CommandRequest(buf, RedisOperation.WRITE, BLOCKING_STATUS,"LPOP")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        var slot: Int? = null
        // Only one key is hashed here, so validateSlot always starts from null.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): ByteArray? =
        when (val code = input.parseCode(RespCode.BULK)) {
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(input, charset, code)
            // A RESP3 null reply maps straight to null, and nothing more is read from the buffer.
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", tryInferCause(input, code))
        }
}
