/*
 * Builds the RESP request bytes for DEL over the given keys and decodes the integer reply into a
 * Long. encodeWithSlot computes a slot from the keys and then hands off to encode.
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

object DelCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, vararg key: String): CommandRequest {
        // The array header counts the command name plus every key, so two keys give a header of 3.
        val total = 1 + key.size
        val buf = Buffer()
        buf.writeArrayHeader(total)
        buf.write(COMMAND_HEADER)
        key.forEach { buf.writeBulkString(it.toByteArray(charset)) }
        return CommandRequest(buf, RedisOperation.WRITE, BLOCKING_STATUS, "DEL")
    }

    fun encodeWithSlot(charset: Charset, vararg key: String): CommandRequest {
        // Starts from null and passes each key's CRC16 lookup through validateSlot. With no keys
        // the fold stays null and KeyAbsentException is thrown.
        val slot = key.fold<String, Int?>(null) { acc, arg -> acc.validateSlot(CRC16.lookup(arg.toByteArray(charset))) }
            ?: throw KeyAbsentException("Expected key is not provided")
        return encode(charset, *key)
            .withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        if (code == RespCode.INTEGER) return IntegerDecoder.decode(input, charset, code)
        // Any reply code other than INTEGER ends here, with a cause inferred from the buffer.
        throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
    }
    /**
     * The length prefix 3 matches the three bytes of "DEL".
     */
    private val COMMAND_HEADER = "$3\r\nDEL\r\n".encodeToByteArray()
}
