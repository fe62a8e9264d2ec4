package eu.mirovan.rethis.codecs.pubsub

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.response.common.PubSubNumEntry
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Command metadata: Get the count of subscribers for channels
**/
object PubSubNumSubCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, vararg channel: String): CommandRequest {
        val buffer = Buffer().apply {
            // PUBSUB and NUMSUB plus one argument per channel.
            writeArrayHeader(2 + channel.size)
            write(COMMAND_HEADER)
            channel.forEach { writeBulkString(it.toByteArray(charset)) }
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "PUBSUB NUMSUB")
    }

    /**
     * Builds the same request as encode: channels are not keys.
     */
    fun encodeWithSlot(charset: Charset, vararg channel: String): CommandRequest {
        return encode(charset, *channel)
    }

    /**
     * The reply is a flat array of channel, count, channel, count, ... in RESP2 and RESP3.
     */
    fun decode(input: Buffer, charset: Charset): List<PubSubNumEntry> {
        val type = input.parseCode(RespCode.ARRAY)
        return when (type) {
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, type).chunked(2).map { (channel, count) ->
                PubSubNumEntry((channel as RType.Str).value, (count as RType.Num).value)
            }

            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $type", input.tryInferCause(type))
        }
    }

    private val COMMAND_HEADER: ByteArray = "$6\r\nPUBSUB\r\n$6\r\nNUMSUB\r\n".encodeToByteArray()
}
