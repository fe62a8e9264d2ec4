/*
 * Builds the request for a Redis LMOVE, which moves one element between two lists, and reads the
 * moved element back as raw bytes. encode writes a fixed header and four bulk arguments.
 * encodeWithSlot calls encode and then attaches a cluster slot. decode accepts a bulk or null
 * reply.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.BulkByteArrayDecoder
import eu.mirovan.rethis.shared.response.common.MoveDirection
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object LMoveBACommandCodec {
    /**
     * Declares a five-element array (the command plus four arguments), then the command name as a
     * bulk string; the five must match the four writeBulkString calls below.
     */
    private val COMMAND_HEADER = "*5\r\n\$5\r\nLMOVE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        source: String,
        destination: String,
        whereFrom: MoveDirection,
        whereTo: MoveDirection,
    ): CommandRequest {
        val buf =
            Buffer().apply {
                write(COMMAND_HEADER)
                writeBulkString(source.toByteArray(charset))
                writeBulkString(destination.toByteArray(charset))
                // Both directions are sent as the text of MoveDirection's toString, encoded with
                // the keys' charset.
                writeBulkString(whereFrom.toString().toByteArray(charset))
                writeBulkString(whereTo.toString().toByteArray(charset))
            }
        return CommandRequest(buf, RedisOperation.WRITE, BLOCKING_STATUS,"LMOVE")
    }

    fun encodeWithSlot(
        charset: Charset,
        source: String,
        destination: String,
        whereFrom: MoveDirection,
        whereTo: MoveDirection,
    ): CommandRequest {
        var slot: Int? = null
        // The keys are hashed one after the other and folded through validateSlot, starting from
        // null, so the destination is checked against the slot the source produced.
        slot = slot.validateSlot(CRC16.lookup(source.toByteArray(charset)))
        slot = slot.validateSlot(CRC16.lookup(destination.toByteArray(charset)))
        // The modulo keeps the slot within the 16384 cluster slots, so 20000 would become 3616.
        return encode(charset, source, destination, whereFrom, whereTo).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): ByteArray? =
        when (val code = input.parseCode(RespCode.BULK)) {
            // An empty or missing source answers `$-1` in RESP2 and `_` in RESP3.
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK] but got $code", tryInferCause(input, code))
        }
}
