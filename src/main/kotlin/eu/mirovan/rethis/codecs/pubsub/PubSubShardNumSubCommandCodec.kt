package eu.mirovan.rethis.codecs.pubsub

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.response.common.PubSubNumEntry
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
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
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Command metadata: Get the count of subscribers for shard channels
**/
object PubSubShardNumSubCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, vararg shardchannel: String): CommandRequest {
        val buffer = Buffer().apply {
            // PUBSUB and SHARDNUMSUB plus one argument per shard channel.
            writeArrayHeader(2 + shardchannel.size)
            write(COMMAND_HEADER)
            shardchannel.forEach { writeBulkString(it.toByteArray(charset)) }
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "PUBSUB SHARDNUMSUB")
    }

    /**
     * Shard channels hash to slots as keys do, and the counts are those of the node asked, so the
     * request goes to the node that owns their slot; with no channel it takes no slot.
     */
    fun encodeWithSlot(charset: Charset, vararg shardchannel: String): CommandRequest {
        val slot = shardchannel.fold<String, Int?>(null) { acc, channel -> acc.validateSlot(CRC16.lookup(channel.toByteArray(charset))) }
        val request = encode(charset, *shardchannel)
        return slot?.let { request.withSlot(it % 16384) } ?: request
    }

    /**
     * The reply is a flat array of shard channel, count, shard channel, count, ... in RESP2 and RESP3.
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

    private val COMMAND_HEADER: ByteArray = "$6\r\nPUBSUB\r\n$11\r\nSHARDNUMSUB\r\n".encodeToByteArray()
}
