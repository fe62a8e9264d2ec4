/*
 * Builds the RESP request for MSETNX and reads its integer reply. encode writes an array of the
 * name followed by every key and value. encodeWithSlot folds the CRC16 of every key through
 * validateSlot, then delegates to encode and tags the request with the slot. decode maps the reply
 * to a Boolean.
 */
package eu.mirovan.rethis.codecs.string

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `MSETNX` command.
**/
object MSetNxCommandCodec {
    fun encode(charset: Charset, vararg data: KeyValue): CommandRequest {
        val buffer = Buffer()

        // MSETNX, then each key and its value.
        buffer.writeArrayHeader(1 + 2 * data.size)
        // The header above counts the name plus two per pair, so three pairs give 7; an empty data
        // writes the name alone.
        buffer.write(COMMAND_HEADER)
        data.forEach {
            buffer.writeBulkString(it.key.toByteArray(charset))
            buffer.writeBulkString(it.value.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "MSETNX")
    }

    /**
     * An empty data leaves the fold at null, which raises KeyAbsentException instead of encoding.
     */
    fun encodeWithSlot(charset: Charset, vararg data: KeyValue): CommandRequest {
        // Every key feeds the slot, so they must all hash to one slot.
        val slot = data.fold<KeyValue, Int?>(null) { s, kv -> s.validateSlot(CRC16.lookup(kv.key.toByteArray(charset))) }
            ?: throw KeyAbsentException("Expected key is not provided")
        // The raw value is reduced modulo 16384 to a slot, so 20000 becomes 3616.
        return encode(charset, *data).withSlot(slot % 16384)
    }

    /**
     * True when every key was set, false when none was because one of them existed.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        val type = parseCode(input, RespCode.INTEGER)
        return when (type) {
            // Any integer other than 1 maps to false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type) == 1L
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    /**
     * "$6" is the byte length of "MSETNX"; the array header is written in encode.
     */
    private val COMMAND_HEADER = "$6\r\nMSETNX\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
