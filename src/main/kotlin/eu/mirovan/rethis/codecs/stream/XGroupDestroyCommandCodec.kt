/*
 * Builds the RESP request for XGROUP DESTROY on one key and group, optionally tagged with a
 * cluster slot, and reads the integer reply. encodeWithSlot delegates to encode, and decode
 * accepts only an INTEGER reply.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object XGroupDestroyCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * The header declares four array elements: the two command words here plus the key and group
     * bulk strings that encode appends, so any added argument must raise this count.
     */
    private val COMMAND_HEADER =
        "*4\r\n\$6\r\nXGROUP\r\n\$7\r\nDESTROY\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        group: String,
    ): CommandRequest =
        Buffer()
            .apply {
                write(COMMAND_HEADER)
                writeBulkString(key.toByteArray(charset))
                writeBulkString(group.toByteArray(charset))
            }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "XGROUP DESTROY") }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        group: String,
    ): CommandRequest {
        var slot: Int? = null
        // The slot comes from CRC16 of the key bytes in the caller's charset, matching the bytes
        // encode sends.
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
        // The slot is reduced modulo 16384, the number of cluster hash slots.
        return encode(charset, key, group)
            .withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long =
        when (val code = input.parseCode(RespCode.INTEGER)) {
            // Any other reply code raises UnexpectedResponseType.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
}
