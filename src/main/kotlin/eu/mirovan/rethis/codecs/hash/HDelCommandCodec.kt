/*
 * Builds RESP requests for the hash field delete command and reads its integer reply. encode
 * writes an array header, the prebuilt command bulk string, the key and each field, then wraps the
 * buffer as a non-blocking write request; encodeWithSlot adds a slot from the key's CRC16 lookup.
 * decode accepts only an integer reply and returns it as a Long.
 */
package eu.mirovan.rethis.codecs.hash

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object HDelCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    fun encode(charset: Charset, key: String, vararg field: String): CommandRequest {
        // Counts the command name, the key and one element per field: a key with two fields gives
        // 4, and no fields gives 2.
        val arrayLen = 1 + 1 + field.size
        val buffer = Buffer().apply {
            writeArrayHeader(arrayLen)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            field.forEach {
                writeBulkString(it.toByteArray(charset))
            }
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "HDEL",
        )
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg field: String
    ): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        return encode(
            charset, key, *field, 
        ).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Holds only the bulk string for the command name, since the array length depends on the field
     * count and is written separately.
     */
    private val COMMAND_HEADER = "\$4\r\nHDEL\r\n".encodeToByteArray()
}
