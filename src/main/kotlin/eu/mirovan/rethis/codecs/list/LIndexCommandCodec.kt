/*
 * Encodes LINDEX as a fixed three-element RESP array marked as a non-blocking read, can tag it
 * with the key's cluster slot, and decodes the reply into a nullable string.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object LIndexCommandCodec {
    /**
     * The array length 3 is fixed here, so encode must write exactly two arguments after this
     * header.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nLINDEX\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, index: Long): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            
            writeBulkString(key.toByteArray(charset))
            writeLongArg(index, charset)
            
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "LINDEX")
    }

    fun encodeWithSlot(charset: Charset, key: String, index: Long): CommandRequest {
        // There is only one key, so validateSlot starts from null, and the CRC16 result is then
        // reduced modulo 16384.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, index).withSlot(slot % 16_384)
    }

    fun decode(input: Buffer, charset: Charset): String? {
        // A BULK reply is read by decodeNullable and an explicit NULL reply gives null; any other
        // reply type throws UnexpectedResponseType, with a cause inferred from the rest of the
        // input.
        return when (val code = parseCode(input, RespCode.BULK)) {
            RespCode.BULK -> BulkStringDecoder.decodeNullable(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [BULK, NULL] but got $code", tryInferCause(input, code))
        }
    }
}
