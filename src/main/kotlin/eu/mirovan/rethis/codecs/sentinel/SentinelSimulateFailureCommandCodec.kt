/*
 * Builds the RESP request for SENTINEL SIMULATE-FAILURE with one mode argument, and reads the
 * server's simple-string reply back as a Boolean. encode writes a fixed prefix followed by the
 * mode, and decode is then applied to the reply buffer.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.sentinel.SentinelSimulateFailureMode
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

public object SentinelSimulateFailureCommandCodec {

    /**
     * Declares a three-element array, so encode must follow it with exactly one more bulk string.
     */
    private val COMMAND_HEADER = "*3\r\n$8\r\nSENTINEL\r\n$16\r\nSIMULATE-FAILURE\r\n".encodeToByteArray()

    private val BLOCKING_STATUS = false

    public fun encode(charset: Charset, type: SentinelSimulateFailureMode): CommandRequest {

        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // The mode is sent as its toString text, encoded in the caller's charset.
        buffer.writeBulkString("$type".toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "SENTINEL SIMULATE-FAILURE")
    }

    /**
     * No slot is computed here, so it yields the same request as encode.
     */
    public fun encodeWithSlot(charset: Charset, type: SentinelSimulateFailureMode): CommandRequest =
        encode(charset, type)


    public fun decode(input: Buffer, charset: Charset): Boolean {
        when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            // Any simple string other than OK gives false; only replies of another type throw.
            RespCode.SIMPLE_STRING -> return SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }
}
