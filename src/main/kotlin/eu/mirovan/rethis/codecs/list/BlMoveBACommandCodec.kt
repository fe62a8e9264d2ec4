/*
 * Builds the RESP request for BLMOVE and reads its reply as raw bytes. BLMOVE pops an element from
 * one end of the source list and pushes it onto one end of the destination, waiting up to the
 * timeout. encode writes the fixed six-item array into a fresh Buffer. encodeWithSlot hashes both
 * keys and attaches a slot for cluster routing. decode consumes the reply buffer.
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
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object BlMoveBACommandCodec {
    /**
     * A fixed array of six items: BLMOVE, source, destination, the two directions and the timeout.
     */
    private val COMMAND_HEADER = "*6\r\n\$6\r\nBLMOVE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = true

    /**
     * The array count is fixed in COMMAND_HEADER, so exactly five bulk strings must follow it, in
     * this order.
     */
    fun encode(
        charset: Charset,
        source: String,
        destination: String,
        whereFrom: MoveDirection,
        whereTo: MoveDirection,
        timeout: Double,
    ): CommandRequest {
        val buf =
            Buffer().apply {
                write(COMMAND_HEADER)
                writeBulkString(source.toByteArray(charset))
                writeBulkString(destination.toByteArray(charset))
                writeBulkString(whereFrom.toString().toByteArray(charset))
                writeBulkString(whereTo.toString().toByteArray(charset))
                // The timeout goes out as Kotlin's Double text, so 5.0 is sent as "5.0" and 0.5 as
                // "0.5".
                writeBulkString(timeout.toString().toByteArray(charset))
            }
        return CommandRequest(buf, RedisOperation.WRITE, BLOCKING_STATUS, "BLMOVE")
    }

    fun encodeWithSlot(
        charset: Charset,
        source: String,
        destination: String,
        whereFrom: MoveDirection,
        whereTo: MoveDirection,
        timeout: Double,
    ): CommandRequest {
        var slot: Int? = null
        // Each key's CRC16 passes through validateSlot in turn, starting from null.
        slot = slot.validateSlot(CRC16.lookup(source.toByteArray(charset)))
        slot = slot.validateSlot(CRC16.lookup(destination.toByteArray(charset)))
        // % 16384 maps the result into the 16384 cluster hash slots, so a value of 20000 becomes
        // 3616.
        return encode(charset, source, destination, whereFrom, whereTo, timeout).withSlot(slot % 16384)
    }

    fun decode(
        response: Buffer,
        charset: Charset,
    ): ByteArray? =
        when (val code = response.parseCode(RespCode.BULK)) {
            // Unlike BlMoveCommandCodec, the moved element is returned as bytes, not decoded to a
            // String.
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(response, charset, code)
            // On timeout RESP2 answers the null array *-1 and RESP3 a null.
            RespCode.ARRAY, RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, ARRAY, NULL] but got $code", tryInferCause(response, code))
        }
}
