/*
 * Builds RESP FCALL_RO requests, the read-only form of a function call, and decodes the reply as a
 * generic RType. The byte layout matches FCALL apart from the command name. The request is tagged
 * READ, which lets callers route it differently from writes. encodeWithSlot takes the keys as an
 * Array, works out the slot, then spreads the array back into encode's vararg.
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

internal object FcallRoCommandCodec {
    private const val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "\$8\r\nFCALL_RO\r\n".encodeToByteArray()

    fun encode(charset: Charset, function: String, vararg key: String, arg: List<String>): CommandRequest = Buffer().run {
        // command name, function, numkeys, then every key and argument
        val totalParts = 1 + 1 + 1 + key.size + arg.size

        // Example: one key and no arguments give a four-element array: FCALL_RO, the function, "1"
        // and the key.
        writeArrayHeader(totalParts)
        write(COMMAND_HEADER)
        writeBulkString(function.toByteArray(charset))
        writeBulkString(key.size.toString().toByteArray(charset))
        key.forEach { writeBulkString(it.toByteArray(charset)) }
        arg.forEach { writeBulkString(it.toByteArray(charset)) }

        // The READ tag and the name "FCALL_RO" are the only metadata that differ from the FCALL
        // codec.
        CommandRequest(this, RedisOperation.READ, BLOCKING_STATUS, "FCALL_RO")
    }

    fun encodeWithSlot(charset: Charset, function: String, key: Array<String>, arg: List<String>): CommandRequest {
        var slot: Int? = null
        key.forEach {
            // validateSlot receives the running slot and each key's CRC16 value, and its result
            // replaces the running slot for the next key.
            slot = validateSlot(slot, CRC16.lookup(it.toByteArray(charset)))
        }

        // An empty key array leaves slot null, so this throws instead of sending a request with no
        // slot.
        val resolvedSlot = slot ?: throw KeyAbsentException("Expected key is not provided")
        val request = encode(charset, function, *key, arg = arg)
        // The spread operator turns the array into vararg keys, and the arg list is passed by name
        // because it follows the vararg.
        return request.withSlot(resolvedSlot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
