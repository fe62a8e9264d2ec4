package eu.mirovan.rethis.codecs.pubsub

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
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
 * Command metadata: Stop listening to messages published to channels that match patterns
 *
 * The server answers once per pattern named; the connection reads all of those replies into one
 * buffer, and decode reads the first.
**/
object PUnsubscribeCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, vararg pattern: String): CommandRequest {
        val buffer = Buffer().apply {
            writeArrayHeader(1 + pattern.size)
            write(COMMAND_HEADER)
            pattern.forEach { writeBulkString(it.toByteArray(charset)) }
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "PUNSUBSCRIBE")
    }

    /**
     * Builds the same request as encode: patterns are not keys.
     */
    fun encodeWithSlot(charset: Charset, vararg pattern: String): CommandRequest {
        return encode(charset, *pattern)
    }

    /**
     * The reply is `[punsubscribe, pattern, count]`: an array in RESP2, a push in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): List<RType> {
        val type = input.parseCode(RespCode.ARRAY)
        return when (type) {
            RespCode.ARRAY, RespCode.PUSH -> ArrayRTypeDecoder.decode(input, charset, type)
            else -> throw UnexpectedResponseType("Expected [ARRAY, PUSH] but got $type", input.tryInferCause(type))
        }
    }

    /**
     * "$12" is the byte length of "PUNSUBSCRIBE"; the array header is written by encode.
     */
    private val COMMAND_HEADER: ByteArray = "$12\r\nPUNSUBSCRIBE\r\n".encodeToByteArray()
}
