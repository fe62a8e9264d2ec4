/*
 * Builds the RESP request for HSTRLEN, which asks for the length of one hash field's value, and
 * reads the integer reply back as a Long. encode appends the key and field as bulk strings after a
 * fixed prefix. encodeWithSlot does the same encoding and attaches a cluster slot derived from the
 * key's CRC16. decode rejects any reply not marked as an integer.
 */
package eu.mirovan.rethis.codecs.hash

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

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

internal object HStrlenCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * A RESP array of three elements followed by the seven-byte command name, so each call only
     * appends the key and field.
     */
    private val COMMAND_HEADER = "*3\r\n$7\r\nHSTRLEN\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String, field: String): CommandRequest = Buffer().apply {
        write(COMMAND_HEADER)
        val keyBytes = key.toByteArray(charset)
        writeBulkString(keyBytes)
        val fieldBytes = field.toByteArray(charset)
        writeBulkString(fieldBytes)
    }.run { CommandRequest(this, RedisOperation.READ, BLOCKING_STATUS, "HSTRLEN") }

    fun encodeWithSlot(charset: Charset, key: String, field: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        val req = encode(charset, key, field)
        // The modulo keeps the slot within Redis Cluster's 0 to 16383 range, and only the key is
        // hashed, never the field.
        return req.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER ->
                IntegerDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got ${code}",
                cause = input.tryInferCause(code),
            )
        }
    }
}
