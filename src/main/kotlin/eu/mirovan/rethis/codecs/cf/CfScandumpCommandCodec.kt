/*
 * Builds the CF.SCANDUMP request for a key and iterator and hands the reply to the generic
 * RTypeDecoder. The request is marked as a non-blocking read, and encodeWithSlot adds the key's
 * cluster slot.
 */
package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

public object CfScandumpCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

        /**
         * The header fixes three parts (name, key and iterator), so encode writes no count of its
         * own.
         */
        private val COMMAND_HEADER: ByteArray = "*3\r\n\$11\r\nCF.SCANDUMP\r\n".encodeToByteArray()

    public fun encode(
        charset: Charset,
        key: String,
        iterator: Long
    ): CommandRequest {
        return Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            // The iterator must follow the key, matching the three parts declared in the header.
            writeLongArg(iterator, charset)
        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "CF.SCANDUMP") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        iterator: Long
    ): CommandRequest = encode(charset, key, iterator).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    public fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }
}
