/*
 * Builds an SMISMEMBER request for one key and any number of members, and turns the reply into one
 * Boolean per member. encode writes the whole RESP array itself. encodeWithSlot hashes the same
 * key bytes to pick a cluster slot and then delegates to encode. decode hands the entire reply to
 * a shared array decoder.
 */
package eu.mirovan.rethis.codecs.set

import eu.mirovan.rethis.shared.decoders.common.ArrayIntBooleanDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object SMisMemberCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, vararg member: String): CommandRequest {
        // Counts one argument for the command name and one for the key before adding the members,
        // so key "s" with members "a" and "b" gives the header *4.
        var argCount = 0
        argCount += 1
        argCount++
        argCount += member.size
        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        for (value in member) {
            buffer.writeBulkString(value.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "SMISMEMBER")
    }

    fun encodeWithSlot(charset: Charset, key: String, vararg member: String): CommandRequest {
        var slot: Int? = null
        slot = slot validateSlot CRC16.lookup(key.toByteArray(charset))
        val request = encode(charset, key, *member)
        return request withSlot slot % 16384
    }

    fun decode(input: Buffer, charset: Charset): List<Boolean> = ArrayIntBooleanDecoder.decode(input, charset)

    private val COMMAND_HEADER = "\$10\r\nSMISMEMBER\r\n".encodeToByteArray()
}
