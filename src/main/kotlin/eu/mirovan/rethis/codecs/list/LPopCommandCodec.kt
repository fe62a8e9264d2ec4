/*
 * Encodes the same single-key LPOP as the byte-array codec but decodes the reply element as a
 * String in the caller's charset. encodeWithSlot adds the key's cluster slot to encode's request,
 * and decode throws for any reply that is neither bulk nor null.
 */
package eu.mirovan.rethis.codecs.list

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
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object LPopCommandCodec {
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
        // The request is marked WRITE because LPOP removes the element, and BLOCKING_STATUS false
        // marks it as a non-blocking call.
        return CommandRequest(buf, RedisOperation.WRITE, BLOCKING_STATUS,"LPOP")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        // With one key the slot is that key's hash reduced into 0..16383.
        return encode(charset, key).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): String? =
        when (val code = input.parseCode(RespCode.BULK)) {
            // The bulk payload is turned into text with the given charset, and decodeNullable lets
            // a nil bulk come back as null.
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", tryInferCause(input, code))
        }
}
