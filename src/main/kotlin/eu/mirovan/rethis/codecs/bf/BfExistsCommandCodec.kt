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
 * Codec for `BF.EXISTS key item`: tells whether an item may be in a Bloom filter.
 */
object BfExistsCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$9" is the byte length of
     * "BF.EXISTS".
     */
    private val COMMAND_HEADER = "*3\r\n\$9\r\nBF.EXISTS\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, item: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "BF.EXISTS")
    }

    fun encodeWithSlot(charset: Charset, key: String, item: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, item).withSlot(slot % 16384)
    }

    /**
     * `:1`/`:0` in RESP2, `#t`/`#f` in RESP3; a missing filter answers 0.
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
