package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.BooleanDecoder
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
 * Codec for `BF.ADD key item`: adds an item to a Bloom filter, creating the filter if needed.
 */
object BfAddCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$6" is the byte length of
     * "BF.ADD".
     */
    private val COMMAND_HEADER = "*3\r\n\$6\r\nBF.ADD\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, item: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "BF.ADD")
    }

    fun encodeWithSlot(charset: Charset, key: String, item: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, item).withSlot(slot % 16384)
    }

    /**
     * True when the item was added, false when it may have been there already: `:1`/`:0` in RESP2,
     * `#t`/`#f` in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER, BOOLEAN] but got $code", input.tryInferCause(code))
        }
    }
}
