/*
 * Encodes CLUSTER FORGET for a single node id and decodes the reply as a boolean. The request is a
 * fixed header followed by the node id as a bulk string, sent as a non-blocking write. decode
 * returns true only for the simple string OK and throws on any other reply type.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray

import kotlinx.io.Buffer

object ClusterForgetCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, nodeId: String): CommandRequest {
        // No array header is written here because COMMAND_HEADER already starts with a
        // three-element array, so exactly one argument must follow it.
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(nodeId.toByteArray(charset))
        }
        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER FORGET",
        )
    }

    /**
     * Delegates unchanged, so the request is identical to the one from encode.
     */
    fun encodeWithSlot(charset: Charset, nodeId: String): CommandRequest {
        return encode(charset, nodeId)
    }

    fun decode(input: Buffer, charset: Charset): Boolean {
        return when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "*3\r\n$7\r\nCLUSTER\r\n$6\r\nFORGET\r\n".encodeToByteArray()
}
