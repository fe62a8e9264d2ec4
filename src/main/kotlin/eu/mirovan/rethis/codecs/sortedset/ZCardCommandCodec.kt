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
 * Representation of the `ZCARD` Redis command.
 *
 * This object provides encoding and decoding logic for the `ZCARD` command, which returns the number of elements in a sorted set.
 *
 * @remarks
 * The `ZCARD` command accepts a single key argument and supports cluster mode by calculating the slot for the given key.
 */
public object ZCardCommandCodec {
    /**
     * Indicates whether the `ZCARD` command is blocking.
     */
    private const val BLOCKING_STATUS = false

    /**
     * Writes the fixed header, then the key as the only argument.
     */
    public fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ZCARD")
    }

    /**
     * Encodes the `ZCARD` command in cluster mode, calculating the required slot based on the key argument.
     *
     * @param charset The charset to use for encoding
     * @param key The key to check
     * @return An [CommandRequest] representing the encoded command
     */
    public fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        var computedSlot: Int? = null
        // The slot is the CRC16 of the key bytes in the same charset that encode uses, so the
        // routed key matches the sent key.
        computedSlot = computedSlot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        val result = encode(charset, key)
        // The modulo keeps the slot within Redis Cluster's 16384 slots, 0 to 16383.
        return result.withSlot(computedSlot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val type = input.parseCode(RespCode.INTEGER)

        return when (type) {
            // Only an integer reply, the element count, is accepted; any other reply type throws
            // with a cause inferred from the buffer.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER] but got $type",
                    input.tryInferCause(type),
                )
        }
    }

    /**
     * Fixed RESP prefix: a two-element array header, then the command name as a 5-byte bulk
     * string.
     */
    private val COMMAND_HEADER = "*2\r\n\$5\r\nZCARD\r\n".encodeToByteArray()
}
