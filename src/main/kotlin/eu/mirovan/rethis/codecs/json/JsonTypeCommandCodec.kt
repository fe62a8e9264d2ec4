package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

// JSON.TYPE key [path]

object JsonTypeCommandCodec {
    /**
     * 9 is the byte length of "JSON.TYPE". The prefix must change together with the name.
     */
    private val COMMAND_HEADER = "$9\r\nJSON.TYPE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Report the type of the JSON value at `path` in `key`.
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

        return CommandRequest(buff, RedisOperation.READ, BLOCKING_STATUS, "JSON.TYPE")
    }

    fun encodeWithSlot(charset: Charset, key: String, path: String?): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, path).withSlot(slot % 16384)
    }

    /**
     * A legacy path answers the type name (object, array, string, integer, number, boolean, null),
     * or null for a missing key; a JSONPath answers an array of them (nested in RESP3).
     */
    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
