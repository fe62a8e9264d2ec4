package eu.mirovan.rethis.codecs.string

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.string.SetOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `SET` command with a string value.
**/
object SetCommandCodec {
    fun encode(charset: Charset, key: String, value: String, vararg options: SetOption): CommandRequest {
        val buffer = Buffer()

        buffer.writeArrayHeader(3 + optionSize(*options))
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(value.toByteArray(charset))
        writeOptions(buffer, charset, *options)

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SET")
    }

    fun encodeWithSlot(charset: Charset, key: String, value: String, vararg options: SetOption): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        return encode(charset, key, value, *options).withSlot(slot % 16384)
    }

    /**
     * OK; with GET the old value. A null (NX or XX not met, or GET of a missing key) gives an
     * empty string, as the return type has no null.
     */
    fun decode(input: Buffer, charset: Charset): String {
        val type = parseCode(input, RespCode.SIMPLE_STRING)
        return when (type) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, type)
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, type).orEmpty()
            RespCode.NULL -> ""
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING, BULK, NULL] but got $type", tryInferCause(input, type))
        }
    }

    /**
     * The number of elements the options take: a token each, and a value after an expiration that
     * has one.
     */
    internal fun optionSize(vararg options: SetOption): Int =
        options.size + options.count { it is SetOption.EX || it is SetOption.PX || it is SetOption.EXAT || it is SetOption.PXAT }

    /**
     * Writes the options in the order given; the server takes them in any order.
     */
    internal fun writeOptions(buffer: Buffer, charset: Charset, vararg options: SetOption) {
        options.forEach {
            when (it) {
                SetOption.NX -> buffer.writeBulkString(RedisToken.NX)
                SetOption.XX -> buffer.writeBulkString(RedisToken.XX)
                SetOption.GET -> buffer.writeBulkString(RedisToken.GET)
                is SetOption.EX -> {
                    buffer.writeBulkString(RedisToken.EX)
                    buffer.writeLongArg(it.seconds, charset)
                }
                is SetOption.PX -> {
                    buffer.writeBulkString(RedisToken.PX)
                    buffer.writeLongArg(it.milliseconds, charset)
                }
                is SetOption.EXAT -> {
                    buffer.writeBulkString(RedisToken.EXAT)
                    buffer.writeLongArg(it.unixSeconds, charset)
                }
                is SetOption.PXAT -> {
                    buffer.writeBulkString(RedisToken.PXAT)
                    buffer.writeLongArg(it.unixMilliseconds, charset)
                }
                SetOption.KEEPTTL -> buffer.writeBulkString(RedisToken.KEEPTTL)
            }
        }
    }

    /**
     * "$3" is the byte length of "SET"; the array header is written by encode.
     */
    private val COMMAND_HEADER = "$3\r\nSET\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
