/*
 * Builds the RESP request for SETRANGE and reads its integer reply. encode writes a fixed
 * four-element array of name, key, offset and value into a fresh buffer. encodeWithSlot wraps that
 * same request with a cluster slot taken from the key's bytes. decode accepts only an integer
 * reply and raises UnexpectedResponseType for any other reply type.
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
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

public object SetRangeCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        key: String,
        offset: Long,
        value: String,
    ): CommandRequest =
        Buffer().apply {
            // The header already declares four elements, so exactly three arguments must follow
            // it.
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(offset, charset)
            writeBulkString(value.toByteArray(charset))
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "SETRANGE") }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        offset: Long,
        value: String,
    ): CommandRequest {
        var slot: Int? = null
        // The key is turned into bytes with the same charset that encode uses, so the slot is
        // computed from the bytes actually sent.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        val request = encode(charset, key, offset, value)

        // The result is kept within the 16384 cluster slots; for example, 16390 would become slot
        // 6.
        return request.withSlot(slot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got ${code}", input.tryInferCause(code))
        }
    }

    /**
     * This is only read after object initialisation has run, so declaring it below the methods is
     * harmless.
     */
    private val COMMAND_HEADER: ByteArray = "*4\r\n\$8\r\nSETRANGE\r\n".encodeToByteArray()
}
