/*
 * Builds the two-element STRLEN request, optionally tagged with the key's hash slot, and reads the
 * integer reply as a Long. The array header is part of the constant prefix because the argument
 * count never changes.
 */
package eu.mirovan.rethis.codecs.string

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
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `STRLEN` command.
**/
object StrlenCommandCodec {
    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()

        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        // Marked as a READ operation, unlike the SET codecs, which mark their requests WRITE.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "STRLEN")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var slot: Int? = null
        // With one key, the check starts from null, as there is no earlier key's slot.
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        // The raw value is reduced modulo 16384, so 20000 becomes slot 3616.
        return encode(charset, key).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        // The length of the value, 0 for a missing key.
        val type = parseCode(input, RespCode.INTEGER)
        return when (type) {
            // Any other reply type raises UnexpectedResponseType with a cause inferred from the
            // input.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    /**
     * "*2" counts STRLEN and the key, and "$6" is the byte length of "STRLEN".
     */
    private val COMMAND_HEADER = "*2\r\n$6\r\nSTRLEN\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
