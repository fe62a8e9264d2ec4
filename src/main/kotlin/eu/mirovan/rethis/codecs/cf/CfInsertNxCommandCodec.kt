/*
 * Builds the RESP request for CF.INSERTNX and hands its reply to the generic RTypeDecoder. encode
 * first counts the bulk strings it will emit. It then writes an array header with that count, the
 * prebuilt command name, the key and the optional parts, and wraps the buffer in a non-blocking
 * CommandRequest marked as a write. encodeWithSlot does the same and attaches a cluster slot.
 */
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
import kotlinx.io.Buffer
import java.nio.charset.Charset

public object CfInsertNxCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

        private val COMMAND_HEADER: ByteArray = "\$11\r\nCF.INSERTNX\r\n".encodeToByteArray()

    public fun encode(
        charset: Charset,
        key: String,
        capacity: Long?,
        nocreate: Boolean?,
        item: List<String>
    ): CommandRequest {
        // Must equal the number of bulk strings written below, so each condition here mirrors one
        // in the apply block; e.g. capacity 1000, nocreate true and items [a, b] give 2 + 2 + 1 +
        // 1 + 2 = 8.
        var argCount = 0
        argCount += 1
        argCount += 1
        if(capacity != null) {
            argCount += 1
            argCount += 1
        }
        // NOCREATE is a bare flag: null and false both add nothing.
        if(nocreate != null) {
            if(nocreate) {
                argCount += 1
            }
        }
        if(item.isNotEmpty()) {
            argCount += 1
        }
        for (entry in item) {
            argCount += 1
        }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            if(capacity != null) {
                writeBulkString(RedisToken.CAPACITY)
                writeLongArg(capacity, charset)
            }
            if(nocreate != null) {
                if(nocreate) {
                    writeBulkString(RedisToken.NOCREATE)
                }
            }
            // ITEMS goes out only when there is at least one item, so an empty list ends the
            // request after the key and options.
            if(item.isNotEmpty()) {
                writeBulkString(RedisToken.ITEMS)
            }
            for (entry in item) {
                 writeBulkString(entry.toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CF.INSERTNX") }
    }

    /**
     * The slot is the CRC16 of the key bytes in the given charset, modulo 16384, so it lies in
     * 0..16383.
     */
    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        capacity: Long?,
        nocreate: Boolean?,
        item: List<String>
    ): CommandRequest = encode(charset, key, capacity, nocreate, item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    public fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }
}
