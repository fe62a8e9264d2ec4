/*
 * Builds the TS.GET request for one key with an optional LATEST flag, and hands the reply,
 * whatever its type, to RTypeDecoder. encode counts the arguments first so that the array header
 * can precede the command name. encodeWithSlot adds the key's CRC16 slot modulo 16384.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object TsGetCommandCodec {
    fun encode(charset: Charset, key: String, latest: Boolean?): CommandRequest {
        // The count covers the command name, the key and LATEST. latest = null and latest = false
        // both give 2, and only true gives 3.
        var argCount = 0
        // command name
        argCount++
        // key
        argCount++
        // flags
        if (latest != null) {
            if(latest == true) argCount++
        }
        val buffer = Buffer().apply {
            // The array header must be written before COMMAND_HEADER, which holds only the
            // bulk-string command name.
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            if (latest != null) {
                if (latest == true) writeBulkString(RedisToken.LATEST)
            }
        }
        return CommandRequest(data = buffer, command = "TS.GET", isBlocking = BLOCKING_STATUS, operation = RedisOperation.READ)
    }

    /**
     * Delegates to encode; the request takes the key's slot.
     */
    fun encodeWithSlot(charset: Charset, key: String, latest: Boolean?) = encode(charset, key, latest).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    private val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "$6\r\nTS.GET\r\n".encodeToByteArray()
}
