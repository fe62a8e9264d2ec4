/*
 * Builds the RESP request for JSON.OBJKEYS and reads its reply as a list of strings. encode writes
 * an array header sized to the argument count, then the prebuilt command name, the key and the
 * optional path, and wraps the buffer in a CommandRequest marked as a read. encodeWithSlot adds a
 * cluster hash slot taken from the key, and decode accepts only an array reply.
 */
package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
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

// JSON.OBJKEYS key [path]

object JsonObjKeysCommandCodec {
    /**
     * The command name is pre-encoded once as a RESP bulk string, where 12 is the byte length of
     * JSON.OBJKEYS, and it is copied into each request right after the array header.
     */
    private val COMMAND_HEADER = "$12\r\nJSON.OBJKEYS\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Return the keys in the object that's referenced by `path`.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, path: String?): CommandRequest {
        // Counts the command name and the key, plus the path if one is given, so no path gives 2
        // and a path gives 3. The count must equal the bulk strings written below, or the server
        // misreads the request.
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
            "JSON.OBJKEYS"
        )
    }

    /**
     * The key is encoded with the same charset as in the request, so the slot matches the bytes
     * actually sent. The slot is CRC16 reduced modulo 16384, the number of Redis Cluster hash
     * slots.
     */
    fun encodeWithSlot(charset: Charset, key: String, path: String?): CommandRequest = encode(charset, key, path).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)


    fun decode(input: Buffer, charset: Charset): List<String> {
        // Any reply type other than an array raises UnexpectedResponseType, whose cause
        // tryInferCause derives from the input and the parsed code.
        return when (val code = parseCode(input, RespCode.ARRAY)) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [ARRAY] but got $code",
                tryInferCause(input, code),
            )
        }
    }
}
