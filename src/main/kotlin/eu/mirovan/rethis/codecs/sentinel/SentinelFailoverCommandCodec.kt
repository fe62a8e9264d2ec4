/*
 * Encodes SENTINEL FAILOVER for one master name and decodes the simple-string acknowledgement as a
 * Boolean. The fixed header already counts three elements, so encode only appends the name before
 * wrapping the buffer as a non-blocking WRITE request. decode returns true for an exact "OK",
 * false for any other simple string, and throws UnexpectedResponseType for any other reply code.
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

internal object SentinelFailoverCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        masterName: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(masterName.toByteArray(charset))
        return CommandRequest(
            buffer,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "SENTINEL FAILOVER"
        )
    }

    /**
     * Delegates to encode, so the returned request has no slot.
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
                return SimpleStringDecoder.decode(input, charset, code) == "OK"
            }
            else -> {
                // The unexpected code and the result of tryInferCause on the remaining input both
                // go into the exception.
                throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
    }

    /**
     * "*3" counts SENTINEL, FAILOVER and the master name that encode appends.
     */
    private val COMMAND_HEADER: ByteArray =
        "*3\r\n\$8\r\nSENTINEL\r\n\$8\r\nFAILOVER\r\n".encodeToByteArray()
}
