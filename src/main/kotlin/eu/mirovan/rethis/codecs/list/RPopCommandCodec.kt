/*
 * Encodes an RPOP request for a single key and decodes its reply, which may be a string or null.
 * encode writes a two-element header and then the key, and marks the request as a non-blocking
 * write, since popping changes the list. encodeWithSlot adds a cluster slot hashed from the key.
 * decode maps a null reply to Kotlin null.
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
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object RPopCommandCodec {

    public fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        // Only the key follows the header, which matches the two-element array it declares.
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "RPOP",
        )
    }

    public fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        val request = encode(charset, key)

        // With 16384 slots, a hash of 20000 would become slot 3616.
        return request.withSlot(slot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): String? {
        val code = input.parseCode(RespCode.BULK)
        return when (code) {
            // Uses the nullable bulk decoder, so a bulk reply can also produce null here, not only
            // the NULL branch below.
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)
            // A null reply code returns null directly, without reading anything more from the
            // buffer.
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Declares two elements, the command name and the key, with the name as a four-byte bulk
     * string.
     */
    private val COMMAND_HEADER = "*2\r\n\$4\r\nRPOP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
