/*
 * Builds the RESP request for TS.MGET and hands replies to the generic RType decoder. encode makes
 * two passes over the same options. The first sums the argument count. The second writes an array
 * header with that sum, then the pre-encoded command name and the optional tokens in the same
 * order. Both passes must stay in step, or the header will not match the bulk strings that follow.
 * The request is marked as a non-blocking read.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for Redis TS.MGET command.
 */
object TsMGetCommandCodec {

    /**
     * Null and false flags both emit nothing. For example, latest = true, no labels, no selected
     * labels and one filter "a=b" give argCount 1 (command name) + 1 (LATEST) + 1 (FILTER) + 1
     * (expression) = 4.
     */
    fun encode(charset: Charset, latest: Boolean?, withLabels: Boolean?, selectedLabels: List<String>, vararg filterExpr: String): CommandRequest {
        var argCount = 1
        if (latest != null) {
            if (latest) {
                argCount++
            }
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
        if (filterExpr.isNotEmpty()) {
            argCount++
        }
        argCount += filterExpr.size

        val buffer = Buffer().apply {
            // This count must equal the number of bulk strings written below, including the
            // command name from COMMAND_HEADER.
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            if (latest != null) {
                if (latest) {
                    writeBulkString(RedisToken.LATEST)
                }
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
            if (filterExpr.isNotEmpty()) {
                writeBulkString(RedisToken.FILTER)
            }
            for (expression in filterExpr) {
                writeBulkString(expression.toByteArray(charset))
            }
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TS.MGET")
    }

    /**
     * Produces exactly the same request as encode, passing filterExpr back as a vararg; nothing
     * slot-specific is added.
     */
    fun encodeWithSlot(charset: Charset, latest: Boolean?, withLabels: Boolean?, selectedLabels: List<String>, vararg filterExpr: String): CommandRequest = encode(charset, latest, withLabels, selectedLabels, *filterExpr)

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    private const val BLOCKING_STATUS = false
    /**
     * This is already a complete RESP bulk string, where 7 is the byte length of TS.MGET, so it is
     * written raw rather than through writeBulkString.
     */
    private val COMMAND_HEADER = "$7\r\nTS.MGET\r\n".encodeToByteArray()

}
