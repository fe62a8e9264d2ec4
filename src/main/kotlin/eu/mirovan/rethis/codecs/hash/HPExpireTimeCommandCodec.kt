/*
 * Builds the request that asks, for one hash key, the absolute expiry time of each named field,
 * and reads the reply back as a list of longs. encode writes the array header, the fixed command
 * name and the key, then the FIELDS token, the field count and the fields, but only when fields
 * are given. encodeWithSlot calls encode and tags the request with a cluster slot taken from the
 * key bytes. decode is separate from both encoders and expects the buffer to hold the server's
 * array reply.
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

// HPEXPIRETIME key FIELDS numfields field [field ...]

internal object HPExpireTimeCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * "$12" is the byte length of HPEXPIRETIME, so this prefix must change together with the name.
     */
    private val COMMAND_HEADER = "$12\r\nHPEXPIRETIME\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String, vararg field: String): CommandRequest {
        // Command, key, the FIELDS token and its count, then each field.
        val argsCount =
            1 + 1 + (if (field.isNotEmpty()) 2 else 0) + field.size
        // Example: with fields a and b the count is 1 + 1 + 2 + 2 = 6. With no fields the count is
        // 2 and neither FIELDS nor a count is written, so the header and the body agree.
        return Buffer().apply {
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            if (field.isNotEmpty()) {
                writeBulkString(RedisToken.FIELDS)
                writeBulkString(field.size.toString().toByteArray(charset))
            }
            field.forEach { writeBulkString(it.toByteArray(charset)) }
        }.run { CommandRequest(this, RedisOperation.READ, BLOCKING_STATUS, "HPEXPIRETIME") }
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg field: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        // The slot comes from the key alone, because fields live in their hash's slot. Taking the
        // remainder by 16384 keeps it inside the cluster's slot range.
        return encode(charset, key, *field).withSlot(slot % 16384)
    }

    /**
     * One integer per field, in the order asked: the expiry as Unix milliseconds, -1 without one, -2 no such field or
     * key.
     */
    fun decode(input: Buffer, charset: Charset): List<Long> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            // Any other reply type, such as an error, raises UnexpectedResponseType instead of
            // returning a list.
            RespCode.ARRAY -> ArrayLongDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }
}
