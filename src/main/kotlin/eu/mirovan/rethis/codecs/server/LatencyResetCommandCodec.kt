package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object LatencyResetCommandCodec {

    /**
     * No array header here, because the element count depends on how many events are passed.
     */
    private val COMMAND_HEADER = "$7\r\nLATENCY\r\n$5\r\nRESET\r\n".encodeToByteArray()

    private val BLOCKING_STATUS = false

    public fun encode(charset: Charset, vararg event: String): CommandRequest {

        val buffer = Buffer()
        // "LATENCY" and "RESET" plus one argument per event; with none every event is reset.
        buffer.writeArrayHeader(2 + event.size)
        buffer.write(COMMAND_HEADER)
        for (name in event) {
            buffer.writeBulkString(name.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "LATENCY RESET")
    }

    public fun encodeWithSlot(charset: Charset, vararg event: String): CommandRequest =
        encode(charset, *event)


    public fun decode(input: Buffer, charset: Charset): Long {
        when (val code = input.parseCode(RespCode.INTEGER)) {
            // The number of event series reset.
            RespCode.INTEGER -> return IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
