/*
 * Builds the CF.MEXISTS request for one key and any number of items, and decodes the reply with
 * the generic RTypeDecoder. encode counts its arguments, then writes the header followed by each
 * part, and marks the request as a non-blocking read. encodeWithSlot adds the key's cluster slot.
 */
package eu.mirovan.rethis.codecs.cf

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

public object CfMExistsCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

        private val COMMAND_HEADER: ByteArray = "\$10\r\nCF.MEXISTS\r\n".encodeToByteArray()

    public fun encode(
        charset: Charset,
        key: String,
        vararg item: String
    ): CommandRequest {
        // Two for the command name and key plus one per item; three items give 5, and no items
        // give 2, so only the name and key are sent.
        var argCount = 0
        argCount += 1
        argCount += 1
        for (entry in item) {
            argCount += 1
        }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            for (entry in item) {
                 writeBulkString(entry.toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "CF.MEXISTS") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg item: String
    ): CommandRequest = encode(charset, key, *item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    public fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }
}
