/*
 * Builds the RESP request for SENTINEL REMOVE on one master name and reads its reply. encode
 * writes a fixed array header and then the name, encoded with the given charset; decode accepts
 * only a simple-string reply and turns it into a Boolean.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object SentinelRemoveCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        masterName: String,
    ): CommandRequest {
        val buffer = Buffer()
        // The header declares three array elements but holds only two, so exactly one bulk string
        // must follow it.
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(masterName.toByteArray(charset))
        return CommandRequest(
            buffer,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SENTINEL REMOVE"
        )
    }

    /**
     * No slot is taken here, so this builds the same request as encode.
     */
    public fun encodeWithSlot(
        charset: Charset,
        masterName: String,
    ): CommandRequest = encode(
        charset, masterName
    )

    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        
        when (code) {
            RespCode.SIMPLE_STRING -> {
                // Only the exact text OK gives true; any other simple string gives false, not an
                // error.
                return SimpleStringDecoder.decode(input, charset, code) == "OK"
            }
            else -> {
                // Every other reply type raises, with a cause inferred from the rest of the input.
                throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
    }

    /**
     * $8 and $6 are the byte lengths of SENTINEL and REMOVE.
     */
    private val COMMAND_HEADER: ByteArray =
        "*3\r\n\$8\r\nSENTINEL\r\n\$6\r\nREMOVE\r\n".encodeToByteArray()
}
