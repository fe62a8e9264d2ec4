/*
 * Builds BLPOP requests for any number of keys followed by a timeout and hands the reply to
 * LPopDecoder. encode counts the array items from the key count. encodeWithSlot folds every key
 * into one slot before delegating to encode.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.common.LPopDecoder
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Each encoded array is a BLPOP command name, then every key, then the timeout.
 */
object BlPopCommandCodec {
    private val COMMAND_HEADER = "$5\r\nBLPOP\r\n".encodeToByteArray()
    /**
     * The request is flagged blocking because the server can wait up to the timeout before
     * replying.
     */
    private const val BLOCKING_STATUS = true

    /**
     * With keys "a" and "b" the array count is 4: BLPOP, a, b and the timeout text.
     */
    fun encode(charset: Charset, vararg key: String, timeout: Double): CommandRequest {
        // Keys plus the command name plus the timeout.
        val argCount: Int = key.size + 1 + 1

        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            key.forEach {
                writeBulkString(it.toByteArray(charset))
            }
            writeBulkString(timeout.toString().toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "BLPOP")
    }

    fun encodeWithSlot(charset: Charset, vararg key: String, timeout: Double): CommandRequest {
        var slot: Int? = null
        key.forEach {
            slot = validateSlot(slot, CRC16.lookup(it.toByteArray(charset)))
        }
        // With no keys, slot stays null, so KeyAbsentException is thrown before any slot is
        // attached.
        return encode(charset, *key, timeout = timeout).withSlot((slot ?: throw KeyAbsentException("Expected key is not provided")) % 16_384)
    }

    fun decode(response: Buffer, charset: Charset): PopResult? = LPopDecoder.decode(response, charset)
}
