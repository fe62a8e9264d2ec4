/*
 * Encodes HVALS, which fetches every value stored in a hash, and decodes the array reply into a
 * list of strings, passing the charset on to the decoder. The request always has two elements, so
 * the whole prefix is precomputed and only the key varies. encodeWithSlot adds a cluster slot
 * taken from the key's CRC16.
 */
package eu.mirovan.rethis.codecs.hash

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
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

internal object HValsCommandCodec {
    private const val BLOCKING_STATUS = false

    private val COMMAND_HEADER = "*2\r\n$5\r\nHVALS\r\n".encodeToByteArray()

    fun encode(charset: Charset, key: String): CommandRequest = Buffer().apply {
        write(COMMAND_HEADER)
        val keyBytes = key.toByteArray(charset)
        writeBulkString(keyBytes)
    }.run { CommandRequest(this, RedisOperation.READ, BLOCKING_STATUS, "HVALS") }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        val req = encode(charset, key)
        // Reducing modulo 16384 maps the hash into Redis Cluster's slot range of 0 to 16383.
        return req.withSlot(slot % 16384)
    }

    /**
     * A reply with any type marker other than array ends in UnexpectedResponseType rather than a
     * partial result.
     */
    fun decode(input: Buffer, charset: Charset): List<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY ->
                ArrayStringDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [ARRAY] but got ${code}",
                cause = input.tryInferCause(code),
            )
        }
    }
}
