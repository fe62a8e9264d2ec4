package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.sentinel.SentinelDebugOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

object SentinelDebugCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, vararg options: SentinelDebugOption): CommandRequest {
        val buffer = Buffer()
        // SENTINEL and DEBUG, then a parameter and its value per option. With no options the
        // server lists the current values.
        buffer.writeArrayHeader(2 + 2 * options.size)
        buffer.write(COMMAND_HEADER)
        options.forEach {
            buffer.writeBulkString(it.parameter.toByteArray(charset))
            buffer.writeLongArg(it.value, charset)
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SENTINEL DEBUG")
    }

    fun encodeWithSlot(charset: Charset, vararg options: SentinelDebugOption): CommandRequest = encode(charset, *options)

    /**
     * OK after a change; the names and values otherwise (a flat array in RESP2, a map in RESP3).
     */
    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * Has no array count prefix; encode writes the count first, because it depends on the options.
     */
    private val COMMAND_HEADER = "$8\r\nSENTINEL\r\n$5\r\nDEBUG\r\n".encodeToByteArray()
}
