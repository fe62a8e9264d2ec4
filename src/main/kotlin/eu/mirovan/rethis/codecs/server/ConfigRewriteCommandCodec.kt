/*
 * Sends the fixed CONFIG REWRITE request as a write operation and reports whether the server
 * answered with the simple string OK.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlin.text.encodeToByteArray

import kotlinx.io.Buffer

object ConfigRewriteCommandCodec {
    /**
     * The array header *2 is built in, since this request always has exactly two bulk strings and
     * needs no counting.
     */
    private val COMMAND_HEADER = "*2\r\n$6\r\nCONFIG\r\n$7\r\nREWRITE\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        return Buffer().apply {
            write(COMMAND_HEADER)

        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CONFIG REWRITE") }
    }

    /**
     * Returns the same request as encode.
     */
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * A simple string other than OK yields false instead of an error. A non-simple-string type
     * code throws, with a cause from tryInferCause.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        return when (val type = parseCode(input, RespCode.SIMPLE_STRING)) {
                RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, type) == "OK"

        else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $type", tryInferCause(input, type))
        }
    }

}
