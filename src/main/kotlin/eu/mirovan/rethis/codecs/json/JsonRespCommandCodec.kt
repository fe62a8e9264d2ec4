/*
 * Builds the RESP request for JSON.RESP and decodes its array reply into generic values. encode
 * writes an array header sized to the argument count, the prebuilt command name, the key and the
 * optional path, and marks the request as a read. encodeWithSlot attaches the key's cluster slot,
 * and decode rejects any reply that is not an array.
 */
package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

// JSON.RESP key [path]

object JsonRespCommandCodec {
    /**
     * This bulk string is pre-encoded, with 9 as the byte length of JSON.RESP, and it is written
     * once per request after the array header.
     */
    private val COMMAND_HEADER = "$9\r\nJSON.RESP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Return the JSON in `key` in Redis serialization protocol form.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, path: String?): CommandRequest {
        // Counts the command and the key, plus one more if a path is passed, so the result is 2 or
        // 3. It has to agree with the bulk strings written below.
        val argSize: Int = run {
            var total = 0
            total += 1
            total += 1
            total += if(path == null) 0 else 1
            total
        }

        val buff = Buffer()
        buff.writeArrayHeader(argSize)
        buff.write(COMMAND_HEADER)

        buff.writeBulkString(key.toByteArray(charset))
        path?.let { buff.writeBulkString(it.toByteArray(charset)) }

        return CommandRequest(
            buff,
            BLOCKING_STATUS.let {
                if (it) {
                    RedisOperation.BLOCKING_READ
                } else {
                    RedisOperation.READ
                }
            },
            BLOCKING_STATUS,
            "JSON.RESP"
        )
    }

    /**
     * Hashes the key bytes in the request's charset with CRC16 and reduces the result modulo the
     * 16384 Redis Cluster slots.
     */
    fun encodeWithSlot(charset: Charset, key: String, path: String?): CommandRequest = encode(charset, key, path).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)


    fun decode(input: Buffer, charset: Charset): List<RType> {
        return when (val code = parseCode(input, RespCode.ARRAY)) {
            // ArrayRTypeDecoder returns each element as an RType instead of forcing a single type.
            // Any non-array code throws UnexpectedResponseType, with a cause from tryInferCause.
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [ARRAY] but got $code",
                tryInferCause(input, code),
            )
        }
    }
}
