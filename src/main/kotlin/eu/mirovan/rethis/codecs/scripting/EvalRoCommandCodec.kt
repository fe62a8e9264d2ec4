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

/**
 * Binary codec for the EVAL_RO command using RESP protocol.
 *
 * Uses [eu.mirovan.rethis.shared.decoders.general.RTypeDecoder] for
 * response decoding and direct encoding for requests.
 */
object EvalRoCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * Keys must come before args, because numkeys is the key count as decimal text and marks where
     * the keys end.
     */
    fun encode(charset: Charset, script: String, vararg key: String, arg: List<String>): CommandRequest {
        // Name, script and numkeys, plus each key and arg: two keys and one arg give 6.
        val argCount = 1 + 1 + 1 + key.size + arg.size

        val buffer = Buffer()

        // Write array header: *{argCount}
        buffer.writeArrayHeader(argCount)

        // Write command name: "$7\r\nEVAL_RO\r\n"
        buffer.write(COMMAND_HEADER)

        // Write script
        buffer.writeBulkString(script.toByteArray(charset))

        // Write numkeys
        buffer.writeBulkString(key.size.toString().toByteArray(charset))

        // Write keys
        key.forEach { element ->
            buffer.writeBulkString(element.toByteArray(charset))
        }

        // Write args
        arg.forEach { element ->
            buffer.writeBulkString(element.toByteArray(charset))
        }

        // Marked READ, unlike EVAL and EVALSHA, which are marked WRITE.
        return CommandRequest(
            buffer,
            RedisOperation.READ,
            BLOCKING_STATUS,
            "EVAL_RO",
        )
    }

    /**
     * Encodes the command with slot validation for cluster mode.
     *
     * @throws [KeyAbsentException] if no keys are provided
     */
    fun encodeWithSlot(charset: Charset, script: String, vararg key: String, arg: List<String>): CommandRequest {
            var slot: Int? = null
            key.forEach {
                // Each key's CRC16 slot is folded through validateSlot, starting from null.
                slot = slot.validateSlot(CRC16.lookup(it.toByteArray(charset)))
            }
            // An empty key array leaves slot null, so this throws before anything is encoded.
            slot ?: throw KeyAbsentException("Expected key is not provided")
        val request = encode(charset, script, *key, arg = arg)
        // The check above leaves slot non-null. The modulo keeps it in 0..16383, so 20000 becomes
        // 3616.
        return request.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * The 7 after $ is the byte length of EVAL_RO.
     */
    private val COMMAND_HEADER: ByteArray = "${'$'}7\r\nEVAL_RO\r\n".encodeToByteArray()
}
