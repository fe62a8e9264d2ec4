/*
 * Builds the RESP request for JSON.STRAPPEND and reads its integer reply. encode counts the
 * arguments, writes the array header, then the prebuilt command name, the key, the optional path
 * and the value, in that order, and marks the request as a write. encodeWithSlot attaches the
 * cluster slot of the key, and decode accepts only an integer code.
 */
package eu.mirovan.rethis.codecs.json

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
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

// JSON.STRAPPEND key [path] json-string

object JsonStrAppendCommandCodec {
    private val COMMAND_HEADER = "$14\r\nJSON.STRAPPEND\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * Append the `value` string to the string at `path`.
     *
     * Group: JSON
     */
    fun encode(charset: Charset, key: String, value: String, path: String?): CommandRequest {
        // The command, the key and the value always count, and the path adds one, so no path gives
        // 3 and a path gives 4.
        val argSize: Int = run {
            var total = 0
            total += 1
            total += 1
            total += if(path == null) 0 else 1
            total += 1
            total
        }

        val buff = Buffer()
        buff.writeArrayHeader(argSize)
        buff.write(COMMAND_HEADER)

        buff.writeBulkString(key.toByteArray(charset))
        // The path must go before the value, because the server reads the arguments by position as
        // key [path] json-string.
        path?.let { buff.writeBulkString(it.toByteArray(charset)) }
        buff.writeBulkString(value.toByteArray(charset))

        // Flagged as a write, resolving to RedisOperation.WRITE because BLOCKING_STATUS is false.
        return CommandRequest(
            buff,
            BLOCKING_STATUS.let {
                if (it) {
                    RedisOperation.BLOCKING_WRITE
                } else {
                    RedisOperation.WRITE
                }
            },
            BLOCKING_STATUS,
            "JSON.STRAPPEND"
        )
    }

    /**
     * The slot is CRC16 of the key bytes, in the same charset, modulo 16384. Only the key affects
     * the slot, never the value or the path.
     */
    fun encodeWithSlot(charset: Charset, key: String, value: String, path: String?): CommandRequest = encode(charset, key, value, path).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)


    fun decode(input: Buffer, charset: Charset): Long {
        // Any reply code other than INTEGER throws UnexpectedResponseType instead of returning a
        // Long.
        return when (val code = parseCode(input, RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)

            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                tryInferCause(input, code),
            )
        }
    }
}
