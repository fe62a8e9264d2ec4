/*
 * Builds the fixed MEMORY PURGE request, tagged as a write, and turns its reply into a Boolean.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object MemoryPurgeCommandCodec {
    /**
     * Includes the array header because the command takes no arguments; $6 and $5 are the byte
     * lengths of MEMORY and PURGE.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nMEMORY\r\n\$5\r\nPURGE\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.WRITE, false, "MEMORY PURGE")
    }
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * True only for the exact simple string OK; other text gives false, and any other reply type
     * throws UnexpectedResponseType.
     */
    fun decode(input: Buffer, charset: Charset): Boolean = when (val rsCode = input.parseCode(RespCode.SIMPLE_STRING)) {
        RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, rsCode) == "OK"
        else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $rsCode", input.tryInferCause(rsCode))
    }
}
