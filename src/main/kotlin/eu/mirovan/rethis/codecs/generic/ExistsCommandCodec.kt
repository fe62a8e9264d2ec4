/*
 * Builds the RESP request bytes for EXISTS over the given keys, marked as a read, and decodes the
 * integer reply into a Long. encodeWithSlot derives a slot from the keys before delegating to
 * encode.
 */
package eu.mirovan.rethis.codecs.generic

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ExistsCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, vararg key: String): CommandRequest {
        // One array element for the command name plus one per key; three keys give 4.
        val total = 1 + key.size
        val buf = Buffer()
        buf.writeArrayHeader(total)
        buf.write(COMMAND_HEADER)
        key.forEach { buf.writeBulkString(it.toByteArray(charset)) }
        return CommandRequest(buf, RedisOperation.READ, BLOCKING_STATUS, "EXISTS")
    }

    fun encodeWithSlot(charset: Charset, vararg key: String): CommandRequest {
        // The fold begins at null and feeds each key's CRC16 lookup to validateSlot. An empty key
        // list leaves null, which raises KeyAbsentException.
        val slot = key.fold<String, Int?>(null) { acc, arg -> acc.validateSlot(CRC16.lookup(arg.toByteArray(charset))) }
            ?: throw KeyAbsentException("Expected key is not provided")
        return encode(charset, *key)
            .withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        if (code == RespCode.INTEGER) return IntegerDecoder.decode(input, charset, code)
        // Reached for every non-INTEGER code; tryInferCause attaches whatever the buffer reveals.
        throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
    }
    private val COMMAND_HEADER = "$6\r\nEXISTS\r\n".encodeToByteArray()
}
