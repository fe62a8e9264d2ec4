/*
 * Builds the fixed CLUSTER MYID request, a RESP array holding the bulk strings CLUSTER and MYID.
 * It decodes the reply as one bulk string into a String using the given charset. Any other reply
 * type raises UnexpectedResponseType, which names the code received.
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

public object ClusterMyIdCommandCodec {
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLUSTER MYID")
    }

    /**
     * Only a BULK reply is accepted, and the type is checked before decoding, so BulkStringDecoder
     * gets the buffer together with the parsed code.
     */
    public fun decode(input: Buffer, charset: Charset): String =
        when (val code = input.parseCode(RespCode.BULK)) {
            RespCode.BULK -> BulkStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [BULK] but got $code", input.tryInferCause(code))
        }

    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    private val COMMAND_HEADER =
        "*2\r\n$7\r\nCLUSTER\r\n$4\r\nMYID\r\n".encodeToByteArray()
}
