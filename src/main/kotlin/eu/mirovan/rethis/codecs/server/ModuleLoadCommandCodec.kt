/*
 * Builds a MODULE LOAD request, tagged as a write, from a module path and any extra string
 * arguments. Each argument is written after the path as its own bulk string in the given charset,
 * and the reply is read as a Boolean.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import java.nio.charset.Charset
import kotlinx.io.Buffer
import io.ktor.utils.io.core.toByteArray

internal object ModuleLoadCommandCodec {
    /**
     * Omits the array header, whose count depends on how many extra arguments are passed.
     */
    private val COMMAND_HEADER = "\$6\r\nMODULE\r\n\$4\r\nLOAD\r\n".encodeToByteArray()

    fun encode(charset: Charset, path: String, vararg arg: String): CommandRequest {
        val buffer = Buffer()
        // Two command words, the path, and each extra argument: a path with two arguments gives 5
        // elements.
        buffer.writeArrayHeader(2 + 1 + (arg.size))
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(path.toByteArray(charset))
        arg.forEach { buffer.writeBulkString(it.toByteArray(charset)) }
        return CommandRequest(buffer, RedisOperation.WRITE, false, "MODULE LOAD")
    }
    /**
     * Spreads arg again with * so the varargs reach encode as separate values.
     */
    fun encodeWithSlot(charset: Charset, path: String, vararg arg: String): CommandRequest = encode(charset, path, *arg)

    /**
     * True only for the exact simple string OK; other text gives false.
     */
    fun decode(input: Buffer, charset: Charset): Boolean = when (val rsCode = input.parseCode(RespCode.SIMPLE_STRING)) {
        RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, rsCode) == "OK"
        else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $rsCode", input.tryInferCause(rsCode))
    }
}
