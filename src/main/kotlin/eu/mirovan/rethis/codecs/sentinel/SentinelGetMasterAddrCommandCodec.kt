/*
 * Builds the RESP request for SENTINEL GET-MASTER-ADDR-BY-NAME and turns its reply into a list of
 * strings. encode writes a fixed header that declares a three-element array and names the command,
 * then adds the master name as the third element. encodeWithSlot returns that same request. decode
 * reads the reply's type code first and hands the rest of the buffer to ArrayStringDecoder.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object SentinelGetMasterAddrCommandCodec {
    fun encode(charset: Charset, masterName: String): CommandRequest {
        val buffer = Buffer()

        buffer.write(
            COMMAND_HEADER
        )
        // The name is turned into bytes with the caller's charset before writeBulkString frames it
        // as the array's third element.
        writeBulkString(
            buffer,
            masterName.toByteArray(charset)
        )

        return CommandRequest(
            buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "SENTINEL GET-MASTER-ADDR-BY-NAME"
        )
    }

    fun encodeWithSlot(charset: Charset, masterName: String): CommandRequest {

        return encode(charset, masterName)

    }

    /**
     * Only an array reply is decoded (an unknown master gives an empty list: `*-1` in RESP2, `_` in
     * RESP3); any other RESP type throws, with a cause inferred from the input.
     */
    fun decode(input: Buffer, charset: Charset): List<String> {
        val respCode = parseCode(input, RespCode.ARRAY)
        return when (respCode) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, respCode)
            RespCode.NULL -> emptyList()
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $respCode", tryInferCause(input, respCode))
        }
    }

    /**
     * "*3" must match the elements sent: the two words here plus the master name. 8 and 23 are the
     * byte lengths of SENTINEL and GET-MASTER-ADDR-BY-NAME.
     */
    private val COMMAND_HEADER =
        "*3\r\n$8\r\nSENTINEL\r\n$23\r\nGET-MASTER-ADDR-BY-NAME\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false
}
