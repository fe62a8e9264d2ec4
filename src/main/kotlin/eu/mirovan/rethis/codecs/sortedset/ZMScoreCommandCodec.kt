/*
 * Encodes ZMSCORE for one key and any number of members, and decodes the reply as a list of raw
 * RType values. encode writes a header counting the name, the key and each member, so key "z" with
 * members "a" and "b" gives *4. encodeWithSlot routes by the key alone, and decode accepts only an
 * array.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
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

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZMScoreCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * Sends ZMSCORE, the key, then each member.
     */
    fun encode(charset: Charset, key: String, vararg member: String): CommandRequest {
        val buffer = Buffer()
        buffer.writeArrayHeader(2 + member.size)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        for (value in member) {
            buffer.writeBulkString(value.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ZMSCORE")
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg member: String): CommandRequest {
        // slot starts null and takes the validateSlot result for the key's CRC16 lookup.
        var slot: Int? = null
        // Routing uses the key alone.
        slot = slot validateSlot CRC16.lookup(key.toByteArray(charset))
        val request = encode(charset, key, *member)
        // withSlot is called infix; % 16384 keeps the slot in 0 to 16383.
        return request withSlot slot % 16384
    }

    /**
     * One score per member, in order: a bulk string in RESP2 and a double in RESP3, or a null for a
     * member that is not in the set.
     */
    fun decode(input: Buffer, charset: Charset): List<RType> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            // Elements are returned as decoded, without conversion to Double, so the caller
            // handles both score forms and nulls.
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", tryInferCause(input, code))
        }
    }

    /**
     * No array header here, because its size depends on the number of members.
     */
    private val COMMAND_HEADER = "\$7\r\nZMSCORE\r\n".encodeToByteArray()
}
