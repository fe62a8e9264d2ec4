/*
 * Builds the RESP request CLUSTER SLAVES <nodeId> and reads the reply as a list of strings. encode
 * writes a fixed three-element array prefix and then the node id as a bulk string. decode accepts
 * only an array reply and hands it to ArrayStringDecoder.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

object ClusterSlavesCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, nodeId: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(nodeId.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLUSTER SLAVES")
    }

        fun encodeWithSlot(charset: Charset, nodeId: String): CommandRequest = encode(charset, nodeId)
    fun decode(input: Buffer, charset: Charset): List<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            // Any other reply type throws UnexpectedResponseType, with a cause inferred from the
            // remaining buffer.
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Holds the array length and the first two elements. The count of 3 already covers the node id
     * that encode appends, so adding an argument means changing this prefix too.
     */
    private val COMMAND_HEADER = "*3\r\n$7\r\nCLUSTER\r\n$6\r\nSLAVES\r\n".encodeToByteArray()
}
