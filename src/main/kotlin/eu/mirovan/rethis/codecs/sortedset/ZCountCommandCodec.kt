package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Representation of the `ZCOUNT` Redis command.
 *
 * This command returns the number of elements in a sorted set with a score between the given min and max values.
 */
public object ZCountCommandCodec {
    /**
     * Indicates whether the [ZCountCommandCodec] command is blocking.
     */
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset, key: String, min: Double, max: Double): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Scores are sent as Kotlin's Double text, so 1.5 becomes "1.5" and 3.0 becomes "3.0".
        buffer.writeBulkString(min.toString().toByteArray(charset))
        buffer.writeBulkString(max.toString().toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ZCOUNT")
    }

    /**
     * Encodes the [ZCountCommandCodec] command in cluster mode, calculating the required slot based on the key argument.
     *
     * @param charset The charset to use for encoding
     * @param key Is the key of the sorted set.
     * @param min Is the minimum score to count from.
     * @param max Is the maximum score to count to.
     * @return An [CommandRequest] representing the encoded command
     */
    public fun encodeWithSlot(charset: Charset, key: String, min: Double, max: Double): CommandRequest {
        var computedSlot: Int? = null
        // Only the key decides the slot; min and max are not hashed.
        computedSlot = computedSlot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        val result = encode(charset, key, min, max)
        // Reduces the slot to the 0..16383 range of Redis Cluster's 16384 slots.
        return result.withSlot(computedSlot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val type = input.parseCode(RespCode.INTEGER)

        return when (type) {
            // Any reply other than an integer throws UnexpectedResponseType.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER] but got $type",
                    input.tryInferCause(type),
                )
        }
    }

    /**
     * The array header counts four elements: command name, key, min and max, so encode must write
     * exactly three arguments in that order.
     */
    private val COMMAND_HEADER = "*4\r\n\$6\r\nZCOUNT\r\n".encodeToByteArray()
}
