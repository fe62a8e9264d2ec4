/*
 * Encodes CMS.INITBYPROB with a key, an error rate and a probability into a fixed four-element
 * RESP array, and decodes the simple-string reply. encodeWithSlot wraps encode and adds the key's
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
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.INITBYPROB command.

object CmsInitByProbCommandCodec {
    /**
     * *4 covers the command, key, error and probability, and 14 is the byte length of
     * CMS.INITBYPROB.
     */
    private val COMMAND_HEADER = "*4\r\n\$14\r\nCMS.INITBYPROB\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, error: Double, probability: Double): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // Doubles are sent as bulk strings made by Kotlin's toString, so 0.01 goes out as the text
        // 0.01. Error must come before probability to match the command's argument order.
        buffer.writeBulkString(error.toString().toByteArray(charset))
        buffer.writeBulkString(probability.toString().toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CMS.INITBYPROB")
    }

    fun encodeWithSlot(charset: Charset, key: String, error: Double, probability: Double): CommandRequest {
        return encode(charset, key, error, probability).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    fun decode(input: Buffer, charset: Charset): String {
        // Only a simple-string reply is accepted, and any other type code throws
        // UnexpectedResponseType.
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
