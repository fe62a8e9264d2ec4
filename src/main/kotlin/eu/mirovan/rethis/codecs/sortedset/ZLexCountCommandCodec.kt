/*
 * Encodes a ZLEXCOUNT request as a fixed four-element RESP array of command name, key, min and
 * max, and decodes the server's integer reply. encode fills a fresh buffer. encodeWithSlot adds
 * the key's CRC16 cluster slot to that request. decode reads the reply's type code before parsing
 * the integer. Calls share only the constant header bytes.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZLexCountCommandCodec {
    /**
     * Passed into every CommandRequest built here, so the command is always marked as
     * non-blocking.
     */
    private const val BLOCKING_STATUS = false
    fun encode(
        charset: Charset,
        key: String,
        min: String,
        max: String,
    ): CommandRequest =
        Buffer().let {
            // COMMAND_HEADER already carries the array count and the command name, so only the
            // three arguments follow it.
            it.write(COMMAND_HEADER)
            it.writeBulkString(key.toByteArray(charset))
            it.writeBulkString(min.toByteArray(charset))
            // min and max are sent exactly as given, with no local validation.
            it.writeBulkString(max.toByteArray(charset))
            CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "ZLEXCOUNT")
        }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        min: String,
        max: String,
    ): CommandRequest {
        var slot: Int? = null
        // The fold starts from null, so the single key alone decides the slot.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        // % 16384 keeps the slot within the cluster range 0..16383.
        return encode(charset, key, min, max).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long {
        // Any reply other than an integer raises UnexpectedResponseType.
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else ->
                throw UnexpectedResponseType("Expected [INTEGER] but got ${code}", tryInferCause(input, code))
        }
    }

    /**
     * The array header is fixed at four elements: command name, key, min and max.
     */
    private val COMMAND_HEADER = "*4\r\n\$9\r\nZLEXCOUNT\r\n".encodeToByteArray()
}
