/*
 * Encodes CLUSTER SLOT-STATS with either an ORDERBY filter or a SLOTSRANGE filter, and decodes any
 * reply through the generic RTypeDecoder. encode makes two passes over the same filter: the first
 * counts arguments so the RESP array header can be written up front, and the second writes them.
 * The two when blocks must therefore stay in step.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.cluster.ClusterSlotStatsFilter
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

object ClusterSlotStatsCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, filter: ClusterSlotStatsFilter): CommandRequest {
        val buffer = Buffer()
        // Starts at 2 for CLUSTER and SLOT-STATS. For example, OrderBy with both a limit and an
        // order gives 2+1+1+2+1 = 7, and SlotsRange always gives 5.
        var argCount = 2
        when(filter) {
            is ClusterSlotStatsFilter.OrderBy -> {
                argCount += 1 // ORDERBY token
                argCount += 1 // metric
                filter.limit?.let {
                    argCount += 2 // LIMIT + limit
                }
                filter.order?.let {
                    argCount += 1 // order
                }
            }

            is ClusterSlotStatsFilter.SlotsRange -> {
                argCount += 1 // SLOTSRANGE token
                argCount += 1 // startSlot
                argCount += 1 // endSlot
            }
        }
        // The header has to come before COMMAND_HEADER, which carries no array prefix of its own.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        when(filter) {
            is ClusterSlotStatsFilter.OrderBy -> {
                buffer.writeBulkString(RedisToken.ORDERBY)
                buffer.writeBulkString(filter.metric.toByteArray(charset))
                // LIMIT and its number are written only together, matching the +2 counted above.
                filter.limit
                    ?.let {
                        buffer.writeBulkString(RedisToken.LIMIT)
                        buffer.writeLongArg(it, charset)
                    }
                filter.order
                    ?.let {
                        // The order value is sent as its toString() text, encoded in the given
                        // charset.
                        buffer.writeBulkString(it.toString().toByteArray(charset))
                    }
            }

            is ClusterSlotStatsFilter.SlotsRange -> {
                buffer.writeBulkString(RedisToken.SLOTSRANGE)
                buffer.writeLongArg(filter.startSlot, charset)
                buffer.writeLongArg(filter.endSlot, charset)
            }
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLUSTER SLOT-STATS")
    }

        fun encodeWithSlot(charset: Charset, filter: ClusterSlotStatsFilter): CommandRequest = encode(charset, filter)

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * Only the two command words; the element count comes from writeArrayHeader in encode.
     */
    private val COMMAND_HEADER = "$7\r\nCLUSTER\r\n$10\r\nSLOT-STATS\r\n".encodeToByteArray()
}
