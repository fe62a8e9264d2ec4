/*
 * Encodes ZRANDMEMBER with an explicit count and decodes the reply as a list of strings. The
 * request is the fixed three-element header, the key bulk string and the count argument.
 * encodeWithSlot builds the same request and tags it with a slot derived from the key. Unlike the
 * single-member codec, decode has no null branch, so it accepts only an array reply.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZRandMemberCountCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        count: Long,
    ): CommandRequest {
        val request = Buffer().apply {
            // The header's element count of three must match the key and count written after it,
            // so adding an argument means changing the header.
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(count, charset)
        }

        return CommandRequest(request, RedisOperation.READ, BLOCKING_STATUS, command = "ZRANDMEMBER")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        count: Long,
    ): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        // The slot is derived the same way as in the single-member codec, so a given key maps to
        // the same slot in both.
        return encode(charset, key, count).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): List<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "*3\r\n\$11\r\nZRANDMEMBER\r\n".encodeToByteArray()
}
