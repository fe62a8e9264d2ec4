/*
 * Encodes MOVE key db, which moves a key into another database, and decodes the integer reply as a
 * Boolean. encode writes the fixed three-element header, the key and the database index, tagged as
 * a non-blocking write. encodeWithSlot routes by the key's cluster slot.
 */
package eu.mirovan.rethis.codecs.generic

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

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object MoveCommandCodec {
    /**
     * The "*3" prefix counts MOVE, the key and the database index.
     */
    private val COMMAND_HEADER = "*3\r\n$4\r\nMOVE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        db: Long,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // The index fills the third of the three elements counted by the header, so no further
        // argument may be written.
        buffer.writeLongArg(db, charset)

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "MOVE")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        db: Long,
    ): CommandRequest {
        // The slot comes from the CRC16 of the key's bytes, reduced modulo 16384; with a single
        // key there is no earlier slot, hence null.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, db).withSlot(slot % 16384)
    }

    /**
     * True when the key was moved; 0 (missing key, or the key already exists in the target) is
     * false.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Only 1 maps to true; 0 and any other integer give false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
