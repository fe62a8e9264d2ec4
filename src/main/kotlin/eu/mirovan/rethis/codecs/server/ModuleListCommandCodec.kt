/*
 * Builds the fixed MODULE LIST request, tagged as a read, and decodes the reply as a list of RType
 * values.
 */
package eu.mirovan.rethis.codecs.server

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

internal object ModuleListCommandCodec {
    /**
     * Includes the array header because the command takes no arguments; $4 is the byte length of
     * LIST.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nMODULE\r\n\$4\r\nLIST\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, false, "MODULE LIST")
    }
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * Only an array reply is accepted, and its elements are handed whole to ArrayRTypeDecoder; any
     * other type throws UnexpectedResponseType.
     */
    fun decode(input: Buffer, charset: Charset): List<RType> = when (val rsCode = input.parseCode(RespCode.ARRAY)) {
        RespCode.ARRAY -> ArrayRTypeDecoder.decode(input, charset, rsCode)
        else -> throw UnexpectedResponseType("Expected [ARRAY] but got $rsCode", input.tryInferCause(rsCode))
    }
}
