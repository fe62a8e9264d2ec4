/*
 * Builds the CLUSTER DELSLOTSRANGE request from one or more slot ranges and reads its reply back
 * as a boolean. encode first counts the array elements, then writes the array header, the fixed
 * command words and each range's start and end as long arguments, in that order, into a fresh
 * buffer wrapped as a non-blocking write request. decode expects a simple string reply and
 * compares it to OK.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.cluster.SlotRange
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeLongArg

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ClusterDelSlotsRangeCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, vararg range: SlotRange): CommandRequest {
        // Two header parts plus start and end for every range
        var size = 2
        range.forEach { _ ->
            size += 1
            size += 1
        }

        val buffer = Buffer().apply {
            // The header must come first, and its count must equal the number of bulk strings that
            // follow, or the server reads a malformed array.
            writeArrayHeader(size)
            write(COMMAND_HEADER)
            range.forEach {
                writeLongArg(it.start, charset)
                writeLongArg(it.end, charset)
            }
        }
        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER DELSLOTSRANGE",
        )
    }

    fun encodeWithSlot(charset: Charset, vararg range: SlotRange): CommandRequest {
        return encode(charset, *range)
    }

    fun decode(input: Buffer, charset: Charset): Boolean {
        return when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Holds only the two command words as RESP bulk strings; the array header is written
     * separately because its count depends on the ranges.
     */
    private val COMMAND_HEADER = "$7\r\nCLUSTER\r\n$13\r\nDELSLOTSRANGE\r\n".encodeToByteArray()
}
