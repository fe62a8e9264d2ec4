/*
 * Encodes CMS.INITBYDIM with a key, a width and a depth into a fixed four-element RESP array.
 * decode accepts only a simple-string reply. encodeWithSlot wraps encode and adds the key's
 * cluster slot.
 */
package eu.mirovan.rethis.codecs.cms

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.INITBYDIM command.

object CmsInitByDimCommandCodec {
    /**
     * *4 counts the command, key, width and depth, and 13 is the byte length of CMS.INITBYDIM.
     */
    private val COMMAND_HEADER = "*4\r\n\$13\r\nCMS.INITBYDIM\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, width: Long, depth: Long): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Width is written before depth, matching the command's positional argument order, so
        // swapping these two calls swaps the sketch dimensions.
        buffer.writeLongArg(width, charset)
        buffer.writeLongArg(depth, charset)
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CMS.INITBYDIM")
    }

    fun encodeWithSlot(charset: Charset, key: String, width: Long, depth: Long): CommandRequest {
        return encode(charset, key, width, depth).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset): String {
        // Any reply type other than simple string raises UnexpectedResponseType, with its cause
        // taken from tryInferCause on the input and the code.
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
