/*
 * Builds the FT.CREATE request and decodes its status reply. encode first counts the elements so
 * the array header matches the bulk strings that follow: the command name, the index, then each
 * argument in order. The request is a non-blocking WRITE. encodeWithSlot delegates to encode
 * unchanged.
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

object FtCreateCommandCodec {

    private const val BLOCKING_STATUS = false
    /**
     * Bulk-string form of the command name; 9 is the byte length of FT.CREATE.
     */
    @Suppress("ktlint")
    private val COMMAND_HEADER = "\$9\r\nFT.CREATE\r\n".encodeToByteArray()

    fun encode(charset: Charset, index: String, vararg args: String): CommandRequest {
        // command name + index + one per argument
        var argCount = 1
        // Adds the index to the count. For index idx with args ON, HASH, SCHEMA, t, TEXT this
        // gives 1 + 1 + 5 = 7.
        argCount++
        args.forEach { argCount++ }
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(index.toByteArray(charset))
        args.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.CREATE")
    }

    @Suppress("ktlint")
    fun encodeWithSlot(charset: Charset, index: String, vararg args: String) = encode(charset, index, *args)

    fun decode(input: Buffer, charset: Charset): String {
        // A reply other than a simple string throws UnexpectedResponseType, and tryInferCause
        // supplies the cause.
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
