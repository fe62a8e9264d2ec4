/*
 * Builds the RESP request for JSON.OBJLEN and decodes its reply. encode sizes the array header
 * from the argument count, then writes the prebuilt command name, the key and the optional path
 * into one buffer marked as a read. encodeWithSlot tags that request with the key's cluster slot.
 */
package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

// JSON.OBJLEN key [path]

object JsonObjLenCommandCodec {
    private val COMMAND_HEADER = "$11\r\nJSON.OBJLEN\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Report the number of keys in the JSON object at `path` in `key`.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, path: String?): CommandRequest {
        // Counts two arguments for the command and the key, and three when a path is passed. The
        // header count must equal the number of bulk strings that follow.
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

        // BLOCKING_STATUS is false, so the let picks RedisOperation.READ, and the same flag is
        // also passed on unchanged.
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
            "JSON.OBJLEN"
        )
    }

    fun encodeWithSlot(charset: Charset, key: String, path: String?): CommandRequest = encode(charset, key, path).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)


    /**
     * There is no reply-type check here. Whatever RTypeDecoder reads is returned as a generic
     * RType for the caller to inspect.
     */
    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }
}
