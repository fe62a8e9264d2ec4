/*
 * Builds the TS.INFO request for one key with an optional DEBUG flag, and passes the reply of any
 * type to RTypeDecoder. encode counts the arguments before writing so that the array header comes
 * first and matches them. encodeWithSlot tags the request with the key's CRC16 slot modulo 16384.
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

internal object TsInfoCommandCodec {
    fun encode(charset: Charset, key: String, debug: Boolean?): CommandRequest {
        // The command name and the key give 2. DEBUG adds one only when debug is true, so null and
        // false both send 2 arguments.
        var argCount = 0
        // command name
        argCount++
        // key
        argCount++
        // flags
        if (debug != null) {
            if(debug == true) argCount++
        }
        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            // COMMAND_HEADER holds only the bulk-string command name, so the array count must
            // already be written before it.
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            if (debug != null) {
                if (debug == true) writeBulkString(RedisToken.DEBUG)
            }
        }
        return CommandRequest(data = buffer, command = "TS.INFO", isBlocking = BLOCKING_STATUS, operation = RedisOperation.READ)
    }

    /**
     * Delegates to encode; the request takes the key's slot.
     */
    fun encodeWithSlot(charset: Charset, key: String, debug: Boolean?) = encode(charset, key, debug).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    private val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "$7\r\nTS.INFO\r\n".encodeToByteArray()
}
