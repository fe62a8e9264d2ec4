/*
 * Builds TS.MADD to add many samples in one request, and decodes its array-of-integers reply.
 * encode writes each sample as key, timestamp and value, in that order. encodeWithSlot folds the
 * CRC16 slot of every sample's key through validateSlot before tagging the request. decode accepts
 * only an ARRAY reply.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.request.timeseries.TsSample
import eu.mirovan.rethis.shared.types.CommandRequest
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

internal object TsMAddCommandCodec {
    fun encode(charset: Charset, vararg samples: TsSample): CommandRequest {
        // Each sample adds three arguments, so two samples give 1 + 6 = 7. With no samples, only
        // the command name is counted.
        var argCount = 0
        // command name
        argCount++
        // entries
        argCount += samples.size * 3
        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            samples.forEach {
                writeBulkString(it.key.toByteArray(charset))
                writeBulkString(it.timestamp.toByteArray(charset))
                // The value is sent as its toString text, while the timestamp string is passed
                // through unchanged.
                writeBulkString(it.value.toString().toByteArray(charset))
            }
        }
        return CommandRequest(data = buffer, command = "TS.MADD", isBlocking = BLOCKING_STATUS, operation = RedisOperation.WRITE)
    }

    /**
     * Delegates to encode; the request takes the slot that all the samples' keys share.
     */
    fun encodeWithSlot(charset: Charset, vararg samples: TsSample): CommandRequest {
        // The fold starts from null and, for each sample, combines that key's slot with the result
        // so far through validateSlot.
        val slot = samples.fold<TsSample, Int?>(null) { acc, sample -> acc.validateSlot(CRC16.lookup(sample.key.toByteArray(charset))) }
        val request = encode(charset, *samples)
        // With no samples the fold returns its null seed, and the request goes out with no slot
        // set.
        return slot?.let { request.withSlot(it % 16384) } ?: request
    }

    fun decode(input: Buffer, charset: Charset): List<Long> {
        val code = input.parseCode(RespCode.ARRAY)
        // Any reply that is not an array, such as an error, is thrown as UnexpectedResponseType.
        when (code) {
            RespCode.ARRAY -> return ArrayLongDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }

    private val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "$7\r\nTS.MADD\r\n".encodeToByteArray()
}
