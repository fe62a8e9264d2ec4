/*
 * Builds the FT.ALTER request and reads its reply. encode counts the elements, writes the array
 * header, then the command name, the index and each argument as bulk strings, and wraps the buffer
 * in a non-blocking WRITE CommandRequest. encodeWithSlot passes its arguments straight to encode,
 * so both give the same request.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtAlterCommandCodec {

    private const val BLOCKING_STATUS = false
    /**
     * The command name pre-encoded as a RESP bulk string; the 8 is the byte length of FT.ALTER.
     */
    @Suppress("ktlint")
    private val COMMAND_HEADER = "\$8\r\nFT.ALTER\r\n".encodeToByteArray()

    fun encode(charset: Charset, index: String, vararg args: String): CommandRequest {
        // command name + index + one per argument
        var argCount = 1
        // Counts the index. With index idx and args SCHEMA, ADD, f, TEXT the total is 1 + 1 + 4 =
        // 6; with no args it is 2.
        argCount++
        args.forEach { argCount++ }
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(index.toByteArray(charset))
        args.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.ALTER")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, index: String, vararg args: String) = encode(charset, index, *args)

    fun decode(input: Buffer, charset: Charset): String {
        // Only a simple-string reply is accepted; any other code throws UnexpectedResponseType,
        // with tryInferCause's result as the cause.
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(
                "Expected [SIMPLE_STRING] but got $code",
                input.tryInferCause(code),
            )
        }
    }
}
