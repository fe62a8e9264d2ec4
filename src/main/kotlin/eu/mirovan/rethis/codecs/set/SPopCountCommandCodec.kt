/*
 * Sends SPOP with an optional count and always returns a Set of strings, whatever shape the reply
 * takes. The count is optional, so the array length varies. For that reason encode writes the
 * header from a running argument count, and the fixed header holds only the command name. decode
 * accepts array and set replies for a count, and also the single-member and null replies.
 */
package eu.mirovan.rethis.codecs.set

import eu.mirovan.rethis.shared.decoders.aggregate.SetStringDecoder
import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object SPopCountCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, count: Long?): CommandRequest {
        // Starts at two, for the command name and the key. A null count gives *2, while a count of
        // 5 gives *3 followed by the number.
        var argCount = 0
        argCount += 1
        argCount++
        count?.let { argCount++ }

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Written only when present, matching the conditional increment above, so the header
        // length always agrees with the elements written.
        count?.let {
            buffer.writeLongArg(it, charset)
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SPOP")
    }

    fun encodeWithSlot(charset: Charset, key: String, count: Long?): CommandRequest {
        var slot: Int? = null
        slot = slot validateSlot CRC16.lookup(key.toByteArray(charset))
        val request = encode(charset, key, count)
        return request withSlot slot % 16384
    }

    fun decode(input: Buffer, charset: Charset): Set<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> SetStringDecoder.decode(input, charset, code)
            RespCode.SET -> SetStringDecoder.decode(input, charset, code)
            // Without a count one member comes back as a bulk string; a missing key answers null.
            RespCode.BULK -> setOfNotNull(BulkStringDecoder.decodeNullable(input, charset, code))
            // A null reply becomes an empty set, so callers never receive null from this method.
            RespCode.NULL -> emptySet()
            else -> throw UnexpectedResponseType("Expected [ARRAY, SET] but got $code", tryInferCause(input, code))
        }
    }

    private val COMMAND_HEADER = "\$4\r\nSPOP\r\n".encodeToByteArray()
}
