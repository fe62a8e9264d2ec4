/*
 * Encodes ZINTERSTORE with a destination, any number of source keys and optional WEIGHTS and
 * AGGREGATE clauses, and decodes the integer reply. encode sizes the RESP array first, then writes
 * the name, destination, key count, keys and the optional clauses in that order. encodeWithSlot
 * folds the destination and every key through validateSlot before attaching the slot, and decode
 * returns the server's count.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.sortedset.ZAggregate
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Representation of the `ZINTERSTORE` Redis command.
 *
 * This command stores the intersection of the given sorted sets at destination.
 */
public object ZInterStoreCommandCodec {
    private const val BLOCKING_STATUS = false

    public fun encode(
        charset: Charset,
        destination: String,
        vararg key: String,
        weight: List<Long>?,
        aggregate: ZAggregate?,
    ): CommandRequest {
        // A null weight list and an empty one are treated alike: neither writes WEIGHTS.
        val weights = weight.orEmpty()
        // The command name, destination, numkeys and the keys, then WEIGHTS with one weight per
        // key and AGGREGATE with its method when given.
        val resultSize =
            1 + 1 + 1 + key.size +
                (if (weights.isEmpty()) 0 else 1 + weights.size) +
                (aggregate?.let { 2 } ?: 0)
        val buffer = Buffer()
        // For destination d, keys a and b, weights [2, 3] and an aggregate: 3 + 2 + (1 + 2) + 2 =
        // 10, so the header is *10.
        buffer.writeArrayHeader(resultSize)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(destination.toByteArray(charset))
        // numkeys is the key count as decimal text, such as "2" for two keys.
        buffer.writeBulkString(key.size.toString().toByteArray(charset))
        key.forEach { buffer.writeBulkString(it.toByteArray(charset)) }
        if (weights.isNotEmpty()) {
            buffer.writeBulkString(RedisToken.WEIGHTS)
            weights.forEach { buffer.writeLongArg(it, charset) }
        }
        aggregate?.let {
            buffer.writeBulkString(RedisToken.AGGREGATE)
            buffer.writeBulkString(it.toString().toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "ZINTERSTORE")
    }

    /**
     * The destination and every key feed the slot, so they must all hash to one slot.
     */
    public fun encodeWithSlot(
        charset: Charset,
        destination: String,
        vararg key: String,
        weight: List<Long>?,
        aggregate: ZAggregate?,
    ): CommandRequest {
        var computedSlot: Int? = null
        // The destination is hashed first; each key then goes through validateSlot together with
        // the running slot.
        computedSlot = computedSlot.validateSlot(CRC16.lookup(destination.toByteArray(charset)))
        key.forEach { computedSlot = computedSlot.validateSlot(CRC16.lookup(it.toByteArray(charset))) }
        // weight and aggregate follow a vararg, so Kotlin requires them to be passed by name.
        val result = encode(charset, destination, *key, weight = weight, aggregate = aggregate)
        // `!!` turns the Int? into Int and throws if it is still null; % 16384 keeps the value
        // within the cluster's 0 to 16383 slot range.
        return result.withSlot(computedSlot!! % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): Long {
        val type = input.parseCode(RespCode.INTEGER)

        return when (type) {
            // The number of members in the resulting sorted set.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)
            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER] but got $type",
                    input.tryInferCause(type),
                )
        }
    }

    /**
     * Holds only the name; encode writes the array header first, since its size varies.
     */
    private val COMMAND_HEADER = "\$11\r\nZINTERSTORE\r\n".encodeToByteArray()
}
