/*
 * Builds the request for the Redis SLOWLOG LEN command and reads its reply as a Long. encode
 * copies a fixed, pre-encoded header into a new Buffer and marks it as a non-blocking read. decode
 * expects a RESP integer and throws UnexpectedResponseType for any other reply type.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

object SlowLogLenCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        return CommandRequest(
            buffer,
            RedisOperation.READ,
            BLOCKING_STATUS,
            "SLOWLOG LEN",
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {
        return encode(charset)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        return when (val code = input.parseCode(RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [INTEGER] but got $code",
                input.tryInferCause(code)
            )
        }
    }

    /**
     * RESP array of two bulk strings: *2 is the element count, $7 prefixes the 7-byte SLOWLOG and
     * $3 prefixes the 3-byte LEN.
     */
    private val COMMAND_HEADER = "*2\r\n$7\r\nSLOWLOG\r\n\$3\r\nLEN\r\n".encodeToByteArray()
}
