/*
 * Builds the fixed CLUSTER LINKS request as a RESP array of two bulk strings, and decodes the
 * reply, which must be an array, into a list of RType values. Encoding takes no arguments, so
 * every request is the same prebuilt byte sequence.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object ClusterLinksCommandCodec {
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        // The prebuilt bytes already carry the array count and both bulk-string lengths, so
        // nothing else needs writing.
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLUSTER LINKS")
    }

    public fun decode(input: Buffer, charset: Charset): List<RType> =
        when (val code = input.parseCode(RespCode.ARRAY)) {
            RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }

    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    private val COMMAND_HEADER =
        "*2\r\n$7\r\nCLUSTER\r\n$5\r\nLINKS\r\n".encodeToByteArray()
}
