/*
 * Builds the RESP request for TS.MRANGE and passes replies to the generic RType decoder. encode
 * makes two passes over the same options. One sums the number of arguments. The other writes the
 * array header with that sum, the pre-encoded command name, the two timestamps and each optional
 * clause in a fixed order, ending with FILTER and its expressions. Any change to one pass needs
 * the matching change in the other, since the header count must equal the bulk strings written.
 * The request is a non-blocking read.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.timeseries.TsAggregator
import eu.mirovan.rethis.shared.request.timeseries.TsValueRange
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for Redis TS.MRANGE command.
 */
object TsMRangeCommandCodec {

    /**
     * Booleans add a token only when true, nullable values add their clause only when non-null,
     * and lists add a keyword plus one argument per element only when non-empty. For example,
     * count = 10 and one filter expression, with everything else null or empty, give 1 + 2 + 2 + 1
     * + 1 = 7.
     */
    fun encode(charset: Charset, fromTimestamp: String, toTimestamp: String, latest: Boolean?, filterByTs: List<Long>, filterByValue: TsValueRange?, withLabels: Boolean?, selectedLabels: List<String>, count: Long?, align: Long?, aggregator: TsAggregator?, bucketDuration: Long?, bucketTimestamp: Boolean?, empty: Boolean?, vararg filterExpr: String): CommandRequest {
        var argCount = 1
        // These two increments count the mandatory fromTimestamp and toTimestamp, which are always
        // written as strings in charset.
        argCount++
        argCount++
        if (latest != null) {
            if (latest) {
                argCount++
            }
        }
        if (filterByTs.isNotEmpty()) {
            argCount++
        }
        argCount += filterByTs.size
        if (filterByValue != null) {
                // Counts the FILTER_BY_VALUE keyword plus the min and max bounds.
                argCount += 3
        }
        if (withLabels != null) {
            if (withLabels) {
                argCount++
            }
        }
        if (selectedLabels.isNotEmpty()) {
            argCount++
        }
        argCount += selectedLabels.size
        if (count != null) {
                // Counts the keyword plus its value; ALIGN below is counted the same way.
                argCount += 2
        }
        if (align != null) {
                argCount += 2
        }
        if (aggregator != null) {
            // Counts the AGGREGATION keyword plus the aggregator name; the bucket duration is
            // counted separately below as its own nullable parameter.
            argCount += 2
        }
        if (bucketDuration != null) {
            // This is counted and written independently of aggregator, so its presence depends
            // only on bucketDuration being non-null.
            argCount++
        }
        if (bucketTimestamp != null) {
            if (bucketTimestamp) {
                argCount++
            }
        }
        if (empty != null) {
            if (empty) {
                argCount++
            }
        }
        if (filterExpr.isNotEmpty()) {
            argCount++
        }
        argCount += filterExpr.size

        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(fromTimestamp.toByteArray(charset))
            writeBulkString(toTimestamp.toByteArray(charset))
            if (latest != null) {
                if (latest) {
                    writeBulkString(RedisToken.LATEST)
                }
            }
            if (filterByTs.isNotEmpty()) {
                writeBulkString(RedisToken.FILTER_BY_TS)
            }
            for (timestamp in filterByTs) {
                writeLongArg(timestamp, charset)
            }
            if (filterByValue != null) {
                    writeBulkString(RedisToken.FILTER_BY_VALUE)
                    // Both bounds are sent as their toString text, encoded with charset.
                    writeBulkString(filterByValue.min.toString().toByteArray(charset))
                    writeBulkString(filterByValue.max.toString().toByteArray(charset))
            }
            if (withLabels != null) {
                if (withLabels) {
                    writeBulkString(RedisToken.WITHLABELS)
                }
            }
            if (selectedLabels.isNotEmpty()) {
                writeBulkString(RedisToken.SELECTED_LABELS)
            }
            for (label in selectedLabels) {
                writeBulkString(label.toByteArray(charset))
            }
            if (count != null) {
                    writeBulkString(RedisToken.COUNT)
                    writeLongArg(count, charset)
            }
            if (align != null) {
                    writeBulkString(RedisToken.ALIGN)
                    writeLongArg(align, charset)
            }
            if (aggregator != null) {
                    writeBulkString(RedisToken.AGGREGATION)
                    // Each branch writes exactly one token, matching the two arguments counted for
                    // the aggregation clause together with the keyword above.
                    when (aggregator) {
                        is TsAggregator.Count -> writeBulkString(RedisToken.COUNT)
                        is TsAggregator.Avg -> writeBulkString(RedisToken.AVG)
                        is TsAggregator.First -> writeBulkString(RedisToken.FIRST)
                        is TsAggregator.Last -> writeBulkString(RedisToken.LAST)
                        is TsAggregator.Min -> writeBulkString(RedisToken.MIN)
                        is TsAggregator.Max -> writeBulkString(RedisToken.MAX)
                        is TsAggregator.Sum -> writeBulkString(RedisToken.SUM)
                        is TsAggregator.Range -> writeBulkString(RedisToken.RANGE)
                        is TsAggregator.StdP -> writeBulkString(RedisToken.STD_P)
                        is TsAggregator.StdS -> writeBulkString(RedisToken.STD_S)
                        is TsAggregator.VarP -> writeBulkString(RedisToken.VAR_P)
                        is TsAggregator.VarS -> writeBulkString(RedisToken.VAR_S)
                        is TsAggregator.Twa -> writeBulkString(RedisToken.TWA)
                        is TsAggregator.CountNan -> writeBulkString(RedisToken.COUNTNAN)
                        is TsAggregator.CountAll -> writeBulkString(RedisToken.COUNTALL)
                    }
            }
            if (bucketDuration != null) {
                // This is written directly after the aggregator name, giving the sequence
                // AGGREGATION, type, duration.
                writeLongArg(bucketDuration, charset)
            }
            if (bucketTimestamp != null) {
                if (bucketTimestamp) {
                    writeBulkString(RedisToken.BUCKETTIMESTAMP)
                }
            }
            if (empty != null) {
                if (empty) {
                    writeBulkString(RedisToken.EMPTY)
                }
            }
            // FILTER and its expressions come last, after every other clause.
            if (filterExpr.isNotEmpty()) {
                writeBulkString(RedisToken.FILTER)
            }
            for (expression in filterExpr) {
                writeBulkString(expression.toByteArray(charset))
            }
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TS.MRANGE")
    }

    /**
     * Produces the same request as encode, forwarding every argument unchanged and spreading
     * filterExpr back into the vararg.
     */
    fun encodeWithSlot(charset: Charset, fromTimestamp: String, toTimestamp: String, latest: Boolean?, filterByTs: List<Long>, filterByValue: TsValueRange?, withLabels: Boolean?, selectedLabels: List<String>, count: Long?, align: Long?, aggregator: TsAggregator?, bucketDuration: Long?, bucketTimestamp: Boolean?, empty: Boolean?, vararg filterExpr: String): CommandRequest = encode(charset, fromTimestamp, toTimestamp, latest, filterByTs, filterByValue, withLabels, selectedLabels, count, align, aggregator, bucketDuration, bucketTimestamp, empty, *filterExpr)

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    private const val BLOCKING_STATUS = false
    /**
     * This is a complete RESP bulk string, where 9 is the byte length of TS.MRANGE, and it is
     * written raw after the array header.
     */
    private val COMMAND_HEADER = "$9\r\nTS.MRANGE\r\n".encodeToByteArray()

}
