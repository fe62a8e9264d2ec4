/*
 * Encodes an SPUBLISH request as a three-element RESP array of the command name, shard channel and
 * message, and decodes the integer reply. encodeWithSlot builds the same request and tags it with
 * the channel's cluster slot.
 */
package eu.mirovan.rethis.codecs.pubsub

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlin.text.encodeToByteArray
import kotlinx.io.Buffer

/**
 * Command metadata: Post a message to a shard channel
**/
object SPublishCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, shardchannel: String, message: String): CommandRequest {
        val buffer = Buffer().apply {
            // The header must come first: it announces three elements, and the two bulk strings
            // below complete that count.
            write(COMMAND_HEADER)
            writeBulkString(shardchannel.toByteArray(charset))
            writeBulkString(message.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SPUBLISH")
    }

    /**
     * Builds the request of encode, in the slot of the shard channel.
     */
    fun encodeWithSlot(charset: Charset, shardchannel: String, message: String): CommandRequest {
        // The slot is the CRC16.lookup value of the channel bytes, reduced modulo 16384.
        return encode(charset, shardchannel, message).withSlot(CRC16.lookup(shardchannel.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset) : Long {
        val type = input.parseCode(RespCode.INTEGER)
        // Any reply type other than INTEGER takes the else branch and throws.
        return when (type) {
            RespCode.INTEGER -> {
                IntegerDecoder.decode(input, charset, type)
            }

            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", input.tryInferCause(type))
        }
    }

    /**
     * "*3" counts the name plus two arguments, and "$8" is the byte length of "SPUBLISH".
     */
    private val COMMAND_HEADER: ByteArray = "*3\r\n$8\r\nSPUBLISH\r\n".encodeToByteArray()
}
