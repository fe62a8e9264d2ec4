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

// JSON.TOGGLE key [path]

object JsonToggleCommandCodec {
    /**
     * 11 is the byte length of "JSON.TOGGLE". The prefix must change together with the name.
     */
    private val COMMAND_HEADER = "$11\r\nJSON.TOGGLE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Toggle the boolean value at `path` in `key`.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, path: String): CommandRequest {
        // The name, the key and the path.
        val argSize = 3

        val buff = Buffer()
        buff.writeArrayHeader(argSize)
        buff.write(COMMAND_HEADER)

        buff.writeBulkString(key.toByteArray(charset))
        buff.writeBulkString(path.toByteArray(charset))

        return CommandRequest(buff, RedisOperation.WRITE, BLOCKING_STATUS, "JSON.TOGGLE")
    }

    fun encodeWithSlot(charset: Charset, key: String, path: String): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, path).withSlot(slot % 16384)
    }

    /**
     * A legacy path answers the new value as "true" or "false"; a JSONPath answers an array of
     * 1/0, with null where the value is not a boolean.
     */
    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
