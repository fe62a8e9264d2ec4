package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Representation of the `ZDIFFSTORE` Redis command.
 *
 * This command stores the difference between the first sorted set and all the successive sorted sets.
 */
public object ZDiffStoreCommandCodec {
    /**
     * Indicates whether the `ZDIFFSTORE` command is blocking.
     */
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset, destination: String, vararg key: String): CommandRequest {
        // Counts the destination plus every key. For example, two keys give size 3 and an array of
        // 5: ZDIFFSTORE, destination, "2", and both keys.
        var size = 0

        size += 1
        key.forEach { _ -> size++ }

        // Command name and numkeys argument on top of destination and keys
        val resultSize = 2 + size
        val buffer = Buffer()
        // The array header comes before COMMAND_HEADER because its count depends on the number of
        // keys, so COMMAND_HEADER holds only the command name.
        buffer.writeArrayHeader(resultSize)

        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(destination.toByteArray(charset))
        // The numkeys argument counts the source keys only, not the destination.
        buffer.writeBulkString(key.size.toString().toByteArray(charset))
        key.forEach { buffer.writeBulkString(it.toByteArray(charset)) }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "ZDIFFSTORE")
    }

    /**
     * Encodes the `ZDIFFSTORE` command in cluster mode, calculating the required slot based on the key argument.
     *
     * @param charset The charset to use for encoding
     * @param destination Is the destination key where the resulting sorted set will be stored.
     * @param key Are the keys of the sorted sets to subtract.
     * @return An [CommandRequest] representing the encoded command
     */
    public fun encodeWithSlot(charset: Charset, destination: String, vararg key: String): CommandRequest {
        var computedSlot: Int? = null
        computedSlot = computedSlot.validateSlot(CRC16.lookup(destination.toByteArray(charset)))
        // Every key, destination included, passes through validateSlot, so all of them feed the
        // slot used for routing.
        key.forEach { computedSlot = computedSlot.validateSlot(CRC16.lookup(it.toByteArray(charset))) }
        val result = encode(charset, destination, *key)
        // computedSlot is captured by the lambda above, so it cannot be smart-cast and needs !!.
        // The destination line has already set it, even when no keys are given.
        return result.withSlot(computedSlot!! % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val type = input.parseCode(RespCode.INTEGER)

        return when (type) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER] but got $type",
                    input.tryInferCause(type),
                )
        }
    }

    private val COMMAND_HEADER = "\$10\r\nZDIFFSTORE\r\n".encodeToByteArray()
}
