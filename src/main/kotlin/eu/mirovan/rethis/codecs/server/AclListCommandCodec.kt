/*
 * Produces the fixed RESP request for ACL LIST and turns the array reply into a list of strings,
 * one per element.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object AclListCommandCodec {

    /**
     * The whole two-element request is constant, so encode just copies these bytes into a fresh
     * Buffer.
     */
    private val COMMAND_HEADER = "*2\r\n$3\r\nACL\r\n$4\r\nLIST\r\n".encodeToByteArray()

    private val BLOCKING_STATUS = false

    public fun encode(charset: Charset): CommandRequest {

        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Marked READ, whereas the DELUSER codec marks its request WRITE.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ACL LIST")
    }

    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)


    public fun decode(input: Buffer, charset: Charset): List<String> {
        when (val code = input.parseCode(RespCode.ARRAY)) {
            // Any reply type other than an array throws UnexpectedResponseType with a cause
            // inferred from the buffer.
            RespCode.ARRAY -> return ArrayStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }
}
