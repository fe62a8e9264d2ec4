/*
 * Encodes LINSERT as a fixed five-element RESP array marked as a non-blocking write, can tag it
 * with the key's cluster slot, and reads back the integer that Redis replies with.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.list.LInsertPlace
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

object LInsertCommandCodec {
    /**
     * The five elements are the command name, key, position, pivot and element, and encode writes
     * them in that order because Redis expects it.
     */
    private val COMMAND_HEADER = "*5\r\n$7\r\nLINSERT\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, where: LInsertPlace, pivot: String, element: String): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            
            writeBulkString(key.toByteArray(charset))
            // The position is sent as the text of LInsertPlace.toString, so that text must be the
            // token Redis expects.
            writeBulkString(where.toString().toByteArray(charset))
            writeBulkString(pivot.toByteArray(charset))
            writeBulkString(element.toByteArray(charset))
            
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "LINSERT")
    }

    fun encodeWithSlot(charset: Charset, key: String, where: LInsertPlace, pivot: String, element: String): CommandRequest {
        // The slot comes from the single key's CRC16, reduced modulo 16384.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, where, pivot, element).withSlot(slot % 16_384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        // In Redis this integer is the list length after the insert, or -1 when the pivot is not
        // found; any non-INTEGER reply throws UnexpectedResponseType.
        return when (val code = parseCode(input, RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", tryInferCause(input, code))
        }
    }
}
