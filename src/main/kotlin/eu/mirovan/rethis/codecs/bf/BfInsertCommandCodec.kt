/*
 * Builds the RESP request for BF.INSERT and reads its reply. encode makes two passes over the same
 * inputs. The first pass counts the arguments so the array header can be written before anything
 * else. The second writes the command name, the key, each option in the order given, and then the
 * items. encodeWithSlot wraps encode and tags the request with a hash slot taken from the key
 * bytes, and decode hands the reply to the generic RTypeDecoder.
 */
package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.bf.BfInsertOption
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

object BfInsertCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg options: BfInsertOption, item: List<String>): CommandRequest {
        val buffer = Buffer()

        // The count must equal the number of bulk strings written below, because the array header
        // is sent before them; for example, Capacity, NoCreate and two items give 1 + 1 + 2 + 1 +
        // 1 + 2 = 8.
        var argCount = 1 // command name

        // Key
        argCount++ // key

        for (option in options) {
            when (option) {
                is BfInsertOption.Capacity -> { argCount += 2 } // option name + value
                is BfInsertOption.Error -> { argCount += 2 } // option name + value
                is BfInsertOption.Expansion -> { argCount += 2 } // option name + value
                is BfInsertOption.NoCreate -> { argCount += 1 } // flag
                is BfInsertOption.NonScaling -> { argCount += 1 } // flag
            }
        }
        // Add keyword and items
        if (item.isNotEmpty()) {
            argCount++ // ITEMS keyword
        }
        argCount += item.size // items

        buffer.writeArrayHeader(argCount)
        // COMMAND_HEADER holds only the command-name bulk string, since the array header was
        // already written with the computed count.
        buffer.write(COMMAND_HEADER)

        // Key
        buffer.writeBulkString(key.toByteArray(charset))

        for (option in options) {
            when (option) {
                is BfInsertOption.Capacity -> {
                    buffer.writeBulkString(RedisToken.CAPACITY)
                    buffer.writeLongArg(option.capacity, charset)
                }
                is BfInsertOption.Error -> {
                    buffer.writeBulkString(RedisToken.ERROR)
                    // The error value is sent as its toString text in the given charset, while
                    // capacity and expansion go through writeLongArg.
                    buffer.writeBulkString(option.error.toString().toByteArray(charset))
                }
                is BfInsertOption.Expansion -> {
                    buffer.writeBulkString(RedisToken.EXPANSION)
                    buffer.writeLongArg(option.expansion, charset)
                }
                is BfInsertOption.NoCreate -> {
                    buffer.writeBulkString(RedisToken.NOCREATE)
                }
                is BfInsertOption.NonScaling -> {
                    buffer.writeBulkString(RedisToken.NONSCALING)
                }
            }
        }

        // Add ITEMS keyword and items
        if (item.isNotEmpty()) {
            buffer.writeBulkString(RedisToken.ITEMS)
        }
        item.forEach { buffer.writeBulkString(it.toByteArray(charset)) }

        return CommandRequest(
            buffer, RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "BF.INSERT"
        )
    }
    /**
     * The request from encode, with the slot of [key].
     */
    fun encodeWithSlot(charset: Charset, key: String, vararg options: BfInsertOption, item: List<String>) = encode(charset, key, *options, item = item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    private val COMMAND_HEADER = "\$9\r\nBF.INSERT\r\n".encodeToByteArray()
}
