/*
 * Encodes LPOP with an optional count and decodes every accepted reply into a list of strings. The
 * number of arguments varies, so encode writes the array header itself, and the constant holds
 * only the command name. encodeWithSlot adds the key's cluster slot. decode maps array, bulk and
 * null replies onto a list, so callers never see null.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object LPopCountCommandCodec {
    /**
     * Only the bulk command name, with no array header, because the element count depends on
     * whether a count is given.
     */
    private val COMMAND_HEADER = "\$4\r\nLPOP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        count: Long?,
    ): CommandRequest =
        Buffer()
            .apply {
                // The command and the key, plus one when a count is present: count 3 gives 3
                // elements (LPOP, key, "3"), and null gives 2.
                writeArrayHeader(1 + 1 + (if (count != null) 1 else 0))
                write(COMMAND_HEADER)
                writeBulkString(key.toByteArray(charset))
                // A null count writes nothing, which keeps the body in line with the header.
                count?.let { writeLongArg(it, charset) }
            }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS,"LPOP") }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        count: Long?,
    ): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, count).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): List<String> =
        when (val code = input.parseCode(RespCode.ARRAY)) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            // Without a count one element comes back as a bulk string; a missing key answers null.
            RespCode.BULK -> listOfNotNull(BulkStringDecoder.decodeNullable(input, charset, code))
            // A null reply, such as a missing key when a count was sent, becomes an empty list
            // rather than null.
            RespCode.NULL -> emptyList()
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", tryInferCause(input, code))
        }
}
