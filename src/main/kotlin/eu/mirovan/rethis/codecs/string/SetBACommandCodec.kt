package eu.mirovan.rethis.codecs.string

import eu.mirovan.rethis.shared.decoders.general.BulkByteArrayDecoder
import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.string.SetOption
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
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `SET` command with a raw byte value; the options are written as
 * [SetCommandCodec] writes them.
**/
object SetBACommandCodec {
    fun encode(charset: Charset, key: String, value: ByteArray, vararg options: SetOption): CommandRequest {
        val buffer = Buffer()

        buffer.writeArrayHeader(3 + SetCommandCodec.optionSize(*options))
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(value)
        SetCommandCodec.writeOptions(buffer, charset, *options)

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SET")
    }

    fun encodeWithSlot(charset: Charset, key: String, value: ByteArray, vararg options: SetOption): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(
            slot,
            CRC16.lookup(key.toByteArray(charset)),
        )

        return encode(charset, key, value, *options).withSlot(slot % 16384)
    }

    /**
     * OK as bytes; with GET the old value. A null (NX or XX not met, or GET of a missing key)
     * gives no bytes, as the return type has no null.
     */
    fun decode(input: Buffer, charset: Charset): ByteArray {
        val type = parseCode(input, RespCode.SIMPLE_STRING)
        return when (type) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, type).toByteArray(charset)
            RespCode.BULK -> BulkByteArrayDecoder.decodeNullable(input, charset, type) ?: ByteArray(0)
            RespCode.NULL -> ByteArray(0)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING, BULK, NULL] but got $type", tryInferCause(input, type))
        }
    }

    private val COMMAND_HEADER = "$3\r\nSET\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
