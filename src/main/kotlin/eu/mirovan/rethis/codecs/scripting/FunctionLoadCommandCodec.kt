/*
 * Builds the FUNCTION LOAD request, which sends a library's source code, with REPLACE when asked
 * for, and reads back the loaded library's name. encode counts the arguments itself because the
 * shared header has no array prefix. encodeWithSlot returns the same request without a slot.
 * decode accepts only a bulk string reply.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object FunctionLoadCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * No array header here: REPLACE is sent only when asked for, so the count varies.
     */
    private val COMMAND_HEADER = "\$8\r\nFUNCTION\r\n\$4\r\nLOAD\r\n".encodeToByteArray()

    fun encode(charset: Charset, functionCode: String, replace: Boolean?): CommandRequest {
        val buffer = Buffer()
        // FUNCTION, LOAD and the code make 3 entries. replace = true adds REPLACE for a total of
        // 4, while both false and null give 3.
        buffer.writeArrayHeader(3 + if (replace == true) 1 else 0)
        buffer.write(COMMAND_HEADER)
        // REPLACE goes before the library code.
        if (replace == true) buffer.writeBulkString(RedisToken.REPLACE)
        buffer.writeBulkString(functionCode.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FUNCTION LOAD")
    }

    /**
     * No key is sent, so no slot is attached and any node can take the request.
     */
    fun encodeWithSlot(charset: Charset, functionCode: String, replace: Boolean?): CommandRequest =
        encode(charset, functionCode, replace)

    /**
     * The reply is the name of the library loaded.
     */
    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.BULK)

        if (code == RespCode.BULK) return BulkStringDecoder.decode(input, charset, code)

        // Any other reply type ends in UnexpectedResponseType rather than a string.
        throw UnexpectedResponseType(
            "Expected [BULK] but got $code",
            tryInferCause(input, code),
        )
    }
}
