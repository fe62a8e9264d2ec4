/*
 * Builds the TS.DEL request for a time-series key and a timestamp range, and reads the integer
 * reply as a Long. encode writes the constant prefix, the key and both bounds. encodeWithSlot
 * hashes the key with CRC16, reduces it to one of 16384 slots and tags the request that encode
 * built.
 */
package eu.mirovan.rethis.codecs.timeseries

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
import kotlinx.io.Buffer
import java.nio.charset.Charset

// TS.DEL key fromTimestamp toTimestamp

internal object TsDelCommandCodec {
    /**
     * The timestamps are milliseconds, and both ends of the range are deleted too.
     */
    fun encode(charset: Charset, key: String, fromTimestamp: Long, toTimestamp: Long): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            // The from bound goes first, so deleting 1000 through 2000 sends 1000 then 2000. No
            // check stops a from bound above the to bound.
            writeLongArg(fromTimestamp, charset)
            writeLongArg(toTimestamp, charset)
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "TS.DEL")
    }

    fun encodeWithSlot(charset: Charset, key: String, fromTimestamp: Long, toTimestamp: Long): CommandRequest {
        // There is a single key, so the slot check starts from null.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, fromTimestamp, toTimestamp).withSlot(slot % 16384)
    }

    /**
     * The number of samples deleted.
     */
    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        when (code) {
            // Any other reply type raises UnexpectedResponseType with a cause inferred from the
            // buffer.
            RespCode.INTEGER -> return IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Every TS.DEL request is sent as non-blocking.
     */
    private val BLOCKING_STATUS = false
    /**
     * "*4" counts the name, the key and the two timestamps; "$6" is the byte length of "TS.DEL".
     */
    private val COMMAND_HEADER = "*4\r\n\$6\r\nTS.DEL\r\n".encodeToByteArray()
}
