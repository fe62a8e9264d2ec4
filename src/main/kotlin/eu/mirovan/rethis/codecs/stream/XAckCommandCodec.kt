/*
 * Builds an XACK request as a RESP array of bulk strings and reads back its integer reply. encode
 * counts the parts, writes the array header and the fixed command name, then writes key, group and
 * every id in that order. encodeWithSlot wraps encode and tags the request with a slot taken from
 * the key.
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
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object XAckCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, key: String, group: String, vararg id: String): CommandRequest = run {
        // command parts counter, starting with the command key
        var size = 1
        // command arguments
        // arguments key: key
        size++
        // arguments key: group
        size++
        // arguments key: id
        id.forEach { size++ }

        // buffer
        val data = Buffer()
        // The header count must match the number of bulk strings written below: the name, key,
        // group and each id, so two ids give 5.
        data.writeArrayHeader(size)
        data.write(COMMAND_HEADER)
        // write arguments key: key
        data.writeBulkString(key.toByteArray(charset))
        // write arguments key: group
        data.writeBulkString(group.toByteArray(charset))
        // write arguments key: id
        id.forEach { entryId ->
            data.writeBulkString(entryId.toByteArray(charset))
        }
        // The request is marked as a write and is never blocking, since BLOCKING_STATUS is fixed
        // to false.
        CommandRequest(data, RedisOperation.WRITE, isBlocking = BLOCKING_STATUS, command = "XACK")
    }

    fun encodeWithSlot(charset: Charset, key: String, group: String, vararg id: String): CommandRequest = run {
        var slot: Int? = null
        // validate hashslot
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
        val request = encode(charset, key, group, *id)
        // Only the key feeds the slot. The modulo bounds it to 0..16383, so a value of 16384 would
        // become 0.
        request.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long = run {
        // Any code other than INTEGER falls through to the exception below, which carries a cause
        // inferred from the buffer.
        val code = parseCode(input, RespCode.INTEGER)
        when (code) {
            RespCode.INTEGER -> {
                return IntegerDecoder.decode(input, charset, code)
            }
            else -> {}
        }

        throw UnexpectedResponseType(
            "Expected [INTEGER] but got $code",
            input.tryInferCause(code),
        )
    }

    private val COMMAND_HEADER = "\$4\r\nXACK\r\n".encodeToByteArray()
}
