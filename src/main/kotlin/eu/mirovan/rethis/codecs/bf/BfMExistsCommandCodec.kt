/*
 * Encodes BF.MEXISTS as the name, the key and then each item, with the array header sized before
 * writing; the request is marked READ rather than WRITE. Replies go through RTypeDecoder, and
 * encodeWithSlot tags the request with the key's hash slot.
 */
package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object BfMExistsCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg item: String): CommandRequest {
        val buffer = Buffer()

        // The count is 2 plus the item count, so four items give 6; it must match the bulk strings
        // written below.
        var argCount = 1 // command name

        // Key
        argCount++ // key
        argCount += item.size // items

        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)

        // Key
        buffer.writeBulkString(key.toByteArray(charset))

        item.forEach { buffer.writeBulkString(it.toByteArray(charset)) }

        return CommandRequest(
            buffer, RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "BF.MEXISTS"
        )
    }
    /**
     * The slot is computed from the key bytes in the given charset, so a non-ASCII key can map to
     * different slots under different charsets.
     */
    fun encodeWithSlot(charset: Charset, key: String, vararg item: String) = encode(charset, key, *item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    private val COMMAND_HEADER = "\$10\r\nBF.MEXISTS\r\n".encodeToByteArray()
}
