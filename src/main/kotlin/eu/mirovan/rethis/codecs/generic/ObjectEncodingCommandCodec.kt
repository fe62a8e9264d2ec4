/*
 * Encodes OBJECT ENCODING key, which asks how the server stores a key's value internally, and
 * decodes the nullable string reply. encode writes the fixed header holding both command words and
 * then the key, tagged as a non-blocking read. encodeWithSlot routes by the key's cluster slot,
 * and decode accepts either a bulk string or a RESP3 null.
 */
package eu.mirovan.rethis.codecs.generic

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

internal object ObjectEncodingCommandCodec {
    /**
     * The "*3" prefix counts OBJECT, ENCODING and the key.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nOBJECT\r\n$8\r\nENCODING\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "OBJECT ENCODING")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        // The key's bytes are hashed with CRC16 and reduced modulo 16384 to pick the node; null
        // stands for no earlier slot to compare with.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key).withSlot(slot % 16384)
    }

    /**
     * The encoding name, such as "listpack" or "embstr"; a missing key gives null (`$-1` in RESP2,
     * `_` in RESP3).
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): String? {
        val code = input.parseCode(RespCode.BULK)
        return when (code) {
            // A bulk reply can still carry a null, so the nullable decoder is used rather than one
            // that expects text.
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)
            // A RESP3 null is returned as null without calling any decoder.
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", input.tryInferCause(code))
        }
    }
}
