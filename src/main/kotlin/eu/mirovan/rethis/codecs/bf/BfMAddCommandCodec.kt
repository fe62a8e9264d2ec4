/*
 * Encodes BF.MADD as the command name, the key and each item as bulk strings, and passes the reply
 * to the generic RTypeDecoder. The array header is sized from the item count before anything else
 * is written, and encodeWithSlot adds the hash slot of the key.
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

object BfMAddCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg item: String): CommandRequest {
        val buffer = Buffer()

        // The count is 2 plus the number of items, so three items give 5; with no items only the
        // name and key are sent.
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
            buffer, RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "BF.MADD"
        )
    }
    fun encodeWithSlot(charset: Charset, key: String, vararg item: String) = encode(charset, key, *item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    private val COMMAND_HEADER = "\$7\r\nBF.MADD\r\n".encodeToByteArray()
}
