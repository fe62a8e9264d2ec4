/*
 * Builds the argument-free SENTINEL MASTERS request and decodes its reply as a list of RType
 * values. encode only writes a fixed header, and encodeWithSlot returns that same request. decode
 * reads the type code and hands the buffer on to ArrayRTypeDecoder. Unlike the
 * GET-MASTER-ADDR-BY-NAME codec, it has no case for a null reply, so anything but an array throws
 * UnexpectedResponseType.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import kotlinx.io.Buffer
import java.nio.charset.Charset

object SentinelMastersCommandCodec {
    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()

        buffer.write(
            COMMAND_HEADER
        )

        return CommandRequest(
            buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "SENTINEL MASTERS"
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest {

        return encode(charset)

    }

    fun decode(input: Buffer, charset: Charset): List<RType> {
        val respCode = parseCode(input, RespCode.ARRAY)
        return when (respCode) {
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, respCode)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $respCode", tryInferCause(input, respCode))
        }
    }

    /**
     * "*2" covers only SENTINEL and MASTERS, whose byte lengths are 8 and 7.
     */
    private val COMMAND_HEADER =
        "*2\r\n$8\r\nSENTINEL\r\n$7\r\nMASTERS\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false
}
