/*
 * Builds the fixed two-element CMS.INFO request for one key and passes the reply to the general
 * RType decoder, which does no type check here.
 */
package eu.mirovan.rethis.codecs.cms

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.INFO command.

object CmsInfoCommandCodec {
    /**
     * The array header and command name are pre-encoded together because the request always has
     * exactly two elements: the command and the key.
     */
    private val COMMAND_HEADER = "*2\r\n\$8\r\nCMS.INFO\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CMS.INFO")
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        // The slot is the CRC16 of the whole key modulo 16384, the Redis Cluster slot count.
        return encode(charset, key).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }
}
