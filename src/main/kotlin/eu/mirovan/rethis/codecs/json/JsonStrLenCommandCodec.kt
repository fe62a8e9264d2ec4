package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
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

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

// JSON.STRLEN key [path]

object JsonStrLenCommandCodec {
    /**
     * 11 is the byte length of "JSON.STRLEN". The prefix must change together with the name.
     */
    private val COMMAND_HEADER = "$11\r\nJSON.STRLEN\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Report the length of the JSON string at `path` in `key`.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, path: String?): CommandRequest {
        // The name and the key, plus one when a path is given.
        val argSize = 2 + (if (path == null) 0 else 1)

        val buff = Buffer()
        buff.writeArrayHeader(argSize)
        buff.write(COMMAND_HEADER)

        buff.writeBulkString(key.toByteArray(charset))
        path?.let { buff.writeBulkString(it.toByteArray(charset)) }

        return CommandRequest(buff, RedisOperation.READ, BLOCKING_STATUS, "JSON.STRLEN")
    }

    fun encodeWithSlot(charset: Charset, key: String, path: String?): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, path).withSlot(slot % 16384)
    }

    /**
     * A legacy path (such as the default ".") answers one integer. A JSONPath (`$...`) answers an
     * array, which a single Long cannot hold, so it is refused like any other type.
     */
    fun decode(input: Buffer, charset: Charset): Long {
        return when (val code = parseCode(input, RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                tryInferCause(input, code),
            )
        }
    }
}
