/*
 * Builds RESP FCALL requests that call a server-side function, and passes the reply to the generic
 * RType decoder. encode writes the whole array into a fresh Buffer and tags it as a non-blocking
 * WRITE. encodeWithSlot first derives a cluster slot from the keys and then calls encode, so both
 * paths send the same bytes.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object FcallCommandCodec {
    private const val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "\$5\r\nFCALL\r\n".encodeToByteArray()

    fun encode(charset: Charset, function: String, vararg key: String, arg: List<String>): CommandRequest = Buffer().run {
        // command name, function, numkeys, then every key and argument
        val totalParts = 1 + 1 + 1 + key.size + arg.size

        // Example: two keys and one argument give a header for six elements: FCALL, the function,
        // the count "2", both keys and the argument.
        writeArrayHeader(totalParts)
        write(COMMAND_HEADER)
        writeBulkString(function.toByteArray(charset))
        // The key count goes out as decimal text, which is how the server tells the keys apart
        // from the arguments that follow.
        writeBulkString(key.size.toString().toByteArray(charset))
        key.forEach { writeBulkString(it.toByteArray(charset)) }
        arg.forEach { writeBulkString(it.toByteArray(charset)) }

        CommandRequest(this, RedisOperation.WRITE, BLOCKING_STATUS, "FCALL")
    }

    fun encodeWithSlot(charset: Charset, function: String, vararg key: String, arg: List<String>): CommandRequest {
        var slot: Int? = null
        key.forEach {
            // Each key's CRC16 value is combined with the slot found so far through validateSlot,
            // and the last result is the one the request carries.
            slot = validateSlot(slot, CRC16.lookup(it.toByteArray(charset)))
        }

        // With no keys the loop never runs and slot stays null, so the call throws before any
        // bytes are encoded.
        val resolvedSlot = slot ?: throw KeyAbsentException("Expected key is not provided")
        val request = encode(charset, function, *key, arg = arg)
        // The modulo keeps the value inside the 16384 cluster hash slots.
        return request.withSlot(resolvedSlot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
