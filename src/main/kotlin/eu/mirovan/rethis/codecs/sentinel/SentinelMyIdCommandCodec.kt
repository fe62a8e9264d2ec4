/*
 * Builds the argument-free SENTINEL MYID request and decodes its reply as one string. encode only
 * writes a fixed header, marked as a non-blocking read, and encodeWithSlot returns that same
 * request. decode reads the type code and passes a bulk reply to BulkStringDecoder. Any other
 * type, a null reply included, throws UnexpectedResponseType with a cause that tryInferCause
 * builds from the remaining input.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import kotlinx.io.Buffer
import java.nio.charset.Charset

object SentinelMyIdCommandCodec {
    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()

        buffer.write(
            COMMAND_HEADER
        )

        return CommandRequest(
            buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "SENTINEL MYID"
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {

        return encode(charset)

    }

    fun decode(input: Buffer, charset: Charset): String {
        val respCode = parseCode(input, RespCode.BULK)
        return when (respCode) {
            RespCode.BULK -> BulkStringDecoder.decode(input, charset, respCode)
            else -> throw UnexpectedResponseType("Expected [BULK] but got $respCode", tryInferCause(input, respCode))
        }
    }

    /**
     * "*2" covers SENTINEL and MYID, whose byte lengths are 8 and 4.
     */
    private val COMMAND_HEADER =
        "*2\r\n$8\r\nSENTINEL\r\n$4\r\nMYID\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false
}
