/*
 * Builds a CLUSTER COUNT-FAILURE-REPORTS request for one node ID and reads back the count. encode
 * writes the fixed header, then appends the node ID, encoded with the given charset, as a bulk
 * string. The result is a non-blocking read, and encodeWithSlot simply forwards its arguments.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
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

// This subcommand is used to return the number of failure reports active for a given node
object ClusterCountFailureReportsCommandCodec {
    /**
     * The header declares three elements but holds only two, and the node ID written in encode
     * supplies the third. Adding arguments means changing the *3 count as well.
     */
    private val COMMAND_HEADER = "*3\r\n$7\r\nCLUSTER\r\n$21\r\nCOUNT-FAILURE-REPORTS\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, nodeId: String): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(nodeId.toByteArray(charset))
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER COUNT-FAILURE-REPORTS"
        )
    }

    fun encodeWithSlot(charset: Charset, nodeId: String): CommandRequest = encode(charset, nodeId)

    fun decode(input: Buffer, charset: Charset): Long =
        when (val code = input.parseCode(RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
}
