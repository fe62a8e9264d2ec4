/*
 * Encodes HTTL, which asks for the remaining time to live of fields in a hash, and decodes the
 * array reply into a list of Longs. Unlike the fixed-arity codecs, the array header is counted on
 * each call, because the FIELDS clause is written only when fields are given. Slot routing hashes
 * the key alone with CRC16.
 */
package eu.mirovan.rethis.codecs.hash

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

internal object HTtlCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * Holds only the command name as a bulk string, since the element count written before it
     * varies per call.
     */
    private val COMMAND_HEADER = "$4\r\nHTTL\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String, vararg field: String): CommandRequest {
        // Counts the command name, the key, the FIELDS token plus its count when any field is
        // passed, and each field; two fields give 1+1+2+2 = 6, while none gives 2.
        val argsCount =
            1 + 1 + (if (field.isNotEmpty()) 2 else 0) + field.size
        return Buffer().apply {
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            val keyBytes = key.toByteArray(charset)
            writeBulkString(keyBytes)
            if (field.isNotEmpty()) {
                writeBulkString(RedisToken.FIELDS)
                writeBulkString(field.size.toString().toByteArray(charset))
            }
            field.forEach { writeBulkString(it.toByteArray(charset)) }
        }.run { CommandRequest(this, RedisOperation.READ, BLOCKING_STATUS, "HTTL") }
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg field: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        val req = encode(charset, key, *field)
        return req.withSlot(slot % 16384)
    }

    /**
     * Any reply that is not an array raises UnexpectedResponseType instead of returning a list.
     */
    fun decode(input: Buffer, charset: Charset): List<Long> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY ->
                ArrayLongDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [ARRAY] but got ${code}",
                cause = input.tryInferCause(code),
            )
        }
    }
}
