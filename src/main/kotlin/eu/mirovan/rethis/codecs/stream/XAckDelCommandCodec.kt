/*
 * Builds an XACKDEL request with an optional mode and an IDS block, and decodes the reply as a
 * list of longs. encode counts the parts first and then writes them in the same order.
 * encodeWithSlot adds a key-derived slot, and decode accepts only an array reply.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.request.stream.XKeepRefMode
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object XAckDelCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, key: String, group: String, condition: XKeepRefMode?, vararg id: String): CommandRequest = run {
        // command parts counter, starting with the command key
        var size = 1
        // command arguments
        // arguments key: key
        size++
        // arguments key: group
        size++
        // arguments key: condition
        condition?.let { size++ }
        // arguments key: ids
        if (id.isNotEmpty()) {
            // The IDS token and the id count are two extra parts, added only when ids exist. With
            // a mode and two ids the count is 1+2+1+2+2 = 8.
            size++
            size++
        }
        // arguments key: id
        id.forEach { size++ }

        // buffer
        val data = Buffer()
        data.writeArrayHeader(size)
        data.write(COMMAND_HEADER)
        // write arguments key: key
        data.writeBulkString(key.toByteArray(charset))
        // write arguments key: group
        data.writeBulkString(group.toByteArray(charset))
        // write arguments key: condition
        condition?.let {
            // The mode is sent as its toString() text, encoded in the given charset.
            data.writeBulkString(it.toString().toByteArray(charset))
        }
        // write arguments key: ids
        if (id.isNotEmpty()) {
            data.writeBulkString(RedisToken.IDS)
            // The count after IDS is id.size in decimal, for example "3" for three ids. With no
            // ids neither token is written, which matches the counter above.
            id.size.toString().toByteArray(charset).let { data.writeBulkString(it) }
        }
        // write arguments key: id
        id.forEach { entryId ->
            data.writeBulkString(entryId.toByteArray(charset))
        }
        CommandRequest(data, RedisOperation.WRITE, isBlocking = BLOCKING_STATUS, command = "XACKDEL")
    }

    fun encodeWithSlot(charset: Charset, key: String, group: String, condition: XKeepRefMode?, vararg id: String): CommandRequest = run {
        var slot: Int? = null
        // validate hashslot
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
        val request = encode(charset, key, group, condition, *id)
        // As in XACK, only the key decides the slot, and the modulo keeps it within 0..16383.
        request.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): List<Long> = run {
        // Any code other than ARRAY skips the decoder and reaches the UnexpectedResponseType
        // thrown below.
        val code = parseCode(input, RespCode.ARRAY)
        when (code) {
            RespCode.ARRAY -> {
                return ArrayLongDecoder.decode(input, charset, code)
            }
            else -> {}
        }

        throw UnexpectedResponseType(
            "Expected [ARRAY] but got $code",
            input.tryInferCause(code),
        )
    }

    /**
     * The command name is a pre-encoded, length-prefixed bulk string, written straight after the
     * array header as the first part.
     */
    private val COMMAND_HEADER = "\$7\r\nXACKDEL\r\n".encodeToByteArray()
}
