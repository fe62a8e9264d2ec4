package eu.mirovan.rethis.codecs.pubsub

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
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
 * Command metadata: List active shard channels
**/
object PubSubShardChannelsCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, pattern: String?): CommandRequest {
        val buffer = Buffer().apply {
            // PUBSUB and SHARDCHANNELS, then the pattern when one is given.
            writeArrayHeader(2 + (pattern?.let { 1 } ?: 0))
            write(COMMAND_HEADER)
            pattern?.let { writeBulkString(it.toByteArray(charset)) }
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "PUBSUB SHARDCHANNELS")
    }

    /**
     * Builds the same request as encode: a pattern is not a key.
     */
    fun encodeWithSlot(charset: Charset, pattern: String?): CommandRequest {
        return encode(charset, pattern)
    }

    /**
     * The shard channels with subscribers on the node asked.
     */
    fun decode(input: Buffer, charset: Charset): List<String> {
        val type = input.parseCode(RespCode.ARRAY)
        return when (type) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $type", input.tryInferCause(type))
        }
    }

    private val COMMAND_HEADER: ByteArray = "$6\r\nPUBSUB\r\n$13\r\nSHARDCHANNELS\r\n".encodeToByteArray()
}
