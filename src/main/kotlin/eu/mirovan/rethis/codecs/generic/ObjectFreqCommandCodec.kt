package eu.mirovan.rethis.codecs.generic

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object ObjectFreqCommandCodec {
    /**
     * The "*3" prefix counts OBJECT, FREQ and the key.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nOBJECT\r\n$4\r\nFREQ\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "OBJECT FREQ")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key).withSlot(slot % 16384)
    }

    /**
     * The LFU counter as an integer RType; a missing key (`$-1` or `_`) gives null. Without an LFU
     * maxmemory policy the server answers an error, which the decoder throws.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): RType? = RTypeDecoder.decode(input, charset).takeUnless { it is RType.Null }
}
