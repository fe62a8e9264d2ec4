package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for `CF.INSERT` command.
 *
 * Inserts one or more items into a cuckoo filter.
 * If the cuckoo filter does not exist yet, it will be created.
 */
public object CfInsertCommandCodec {
    /**
     * Holds no array header, because the element count depends on the options. That count is
     * written separately, before this name.
     */
    private val COMMAND_HEADER = "$9\r\nCF.INSERT\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.INSERT` command into the [buffer] using the specified [charset].
     *
     * Inserts one or more items into a cuckoo filter.
     * If the cuckoo filter does not exist yet, it will be created.
     *
     * @param key the key name of the cuckoo filter
     * @param capacity the capacity to use if filter is created
     * @param nocreate do not create a new filter
     * @param item item to insert into filter, may be multiple
     * @return the [CommandRequest] encoded
     */
    public fun encode(
        charset: Charset,
        key: String,
        capacity: Long?,
        nocreate: Boolean?,
        item: List<String>,
    ): CommandRequest {
        // One slot each for the name and key, two for CAPACITY and its value, one for NOCREATE,
        // and one for ITEMS plus one per item. Example: capacity 1000, nocreate true, items
        // ["a","b"] gives 1+1+2+1+1+2 = 8.
        val argCount = 1 + 1 + (if (capacity != null) 2 else 0) + (
            if (nocreate != null && nocreate) {
                1
            } else {
                // A null nocreate and a false nocreate both add nothing; only true adds the
                // NOCREATE token.
                if (nocreate == null) 0 else {
                    0
                }
            }
                ) + (if (item.isNotEmpty()) 1 else 0) + item.size

        val buffer = Buffer()
        // Must be written first and must equal the number of bulk strings written below. Any
        // mismatch leaves the server reading a malformed request.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        if (capacity != null) {
            // Token and value take two slots together, matching the "+2" in argCount.
            buffer.writeBulkString(RedisToken.CAPACITY)
            buffer.writeLongArg(capacity, charset)
        }
        if (nocreate != null && nocreate) {
            buffer.writeBulkString(RedisToken.NOCREATE)
        }
        // With an empty list, neither the ITEMS token nor any items are sent, so argCount adds
        // nothing for them.
        if (item.isNotEmpty()) {
            buffer.writeBulkString(RedisToken.ITEMS)
        }
        item.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CF.INSERT")
    }

    /**
     * Encodes [CommandRequest] for `CF.INSERT` command into the [buffer] using the specified [charset].
     * Specialized for usage with ClusterMode
     */
    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        capacity: Long?,
        nocreate: Boolean?,
        item: List<String>,
    ): CommandRequest = encode(charset, key, capacity, nocreate, item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes RESP3 response from the [input] source using the specified [charset].
     *
     * Inserts one or more items into a cuckoo filter.
     * If the cuckoo filter does not exist yet, it will be created.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
