package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.bf.BfInfoOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for `BF.INFO key [CAPACITY | SIZE | FILTERS | ITEMS | EXPANSION]`.
 */
object BfInfoCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, singleValue: BfInfoOption?): CommandRequest {
        // Command name and key, plus one when a single value is asked for: 2 or 3.
        var argCount = 1 // command name
        argCount++ // key
        if (singleValue != null) argCount++ // option

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // A null option writes nothing, so the whole filter description is asked for.
        singleValue?.let { buffer.writeBulkString(it.toString().toByteArray(charset)) }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "BF.INFO")
    }

    fun encodeWithSlot(charset: Charset, key: String, singleValue: BfInfoOption?): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, singleValue).withSlot(slot % 16384)
    }

    /**
     * Without an option: name/value pairs (a flat array in RESP2, a map in RESP3). With one: that
     * value alone. Returned as the generic RType.
     */
    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    /**
     * "$7" is the byte length of "BF.INFO"; the array header is written per call.
     */
    private val COMMAND_HEADER = "\$7\r\nBF.INFO\r\n".encodeToByteArray()
}
