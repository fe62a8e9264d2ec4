/*
 * Encodes the argument-free CLUSTER INFO request and returns the reply text. encode writes only
 * the precomputed header and tags the request as a non-blocking read. decode hands a bulk or
 * verbatim reply, along with the given charset, to the bulk string decoder.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ClusterInfoCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
        }
        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER INFO",
        )
    }

    /**
     * Delegates unchanged, so this gives the same single-header request as encode.
     */
    fun encodeWithSlot(charset: Charset): CommandRequest {
        return encode(charset)
    }

    /**
     * The reply must be a bulk string (verbatim in RESP3). Any other type throws, with a cause
     * inferred from the remaining input.
     */
    fun decode(input: Buffer, charset: Charset): String {
        return when (val code = input.parseCode(RespCode.BULK)) {
            RespCode.BULK, RespCode.VERBATIM -> BulkStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [BULK] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * The whole request is a two-element array of the two command words, so encode appends nothing
     * after it.
     */
    private val COMMAND_HEADER = "*2\r\n$7\r\nCLUSTER\r\n$4\r\nINFO\r\n".encodeToByteArray()
}
