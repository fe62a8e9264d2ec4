/*
 * Encodes FUNCTION FLUSH with a flush mode and reads the simple-string reply as a success flag.
 * The mode comes from FlushType's string form and is sent as the only argument after the fixed
 * prefix. encodeWithSlot gives no slot and calls encode, and decode accepts only a simple string.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.common.FlushType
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

internal object FunctionFlushCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * Three items: FUNCTION, FLUSH and the mode that encode appends.
     */
    private val COMMAND_HEADER = "*3\r\n\$8\r\nFUNCTION\r\n\$5\r\nFLUSH\r\n".encodeToByteArray()

    fun encode(charset: Charset, flushType: FlushType): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Whatever FlushType's toString returns is sent as the mode word, so that text must be
        // what the server accepts.
        buffer.writeBulkString(flushType.toString().toByteArray(charset))

        // Tagged as a non-blocking WRITE because flushing changes server state.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FUNCTION FLUSH")
    }

    fun encodeWithSlot(charset: Charset, flushType: FlushType): CommandRequest =
        encode(charset, flushType)

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        if (code == RespCode.SIMPLE_STRING) {
            val str = SimpleStringDecoder.decode(input, charset, code)
            // A simple string other than "OK" returns false instead of throwing.
            return str == "OK"
        }

        // Error or other reply types throw, with the cause inferred from the buffer and the code.
        throw UnexpectedResponseType(
            "Expected [SIMPLE_STRING] but got $code",
            tryInferCause(input, code),
        )
    }
}
