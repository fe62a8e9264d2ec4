/*
 * Encodes ZRANDMEMBER with a count and an optional WITHSCORES flag, and decodes the reply into
 * generic RType elements. The flag changes the number of arguments, so encode writes the array
 * header itself. It then appends the name-only COMMAND_HEADER, the key, the count and, when
 * requested, the WITHSCORES token. encodeWithSlot wraps encode and adds a key-derived slot.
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
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZRandMemberWithScoresCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        count: Long,
        withScores: Boolean?,
    ): CommandRequest {
        // The array header depends on the optional flag, so it is built here rather than in COMMAND_HEADER
        val argsCount = 1 + 1 + 1 + (if (withScores == null) 0 else if (withScores) 1 else 0)

        val request = Buffer().apply {
            // Null and false both leave the flag out. For example, withScores = true gives a
            // four-element header, while null or false gives three.
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(count, charset)
            // The token is written only when the flag is true, which matches the extra element
            // counted in argsCount.
            if (withScores != null) if (withScores) writeBulkString(RedisToken.WITHSCORES)
        }

        return CommandRequest(request, RedisOperation.READ, BLOCKING_STATUS, command = "ZRANDMEMBER")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        count: Long,
        withScores: Boolean?,
    ): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, count, withScores).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): List<RType> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            // Elements are decoded as RType rather than strings, which leaves the caller to
            // interpret the items returned when scores were requested.
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "\$11\r\nZRANDMEMBER\r\n".encodeToByteArray()
}
