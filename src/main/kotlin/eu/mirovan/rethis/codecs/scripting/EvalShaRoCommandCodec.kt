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
 * Binary codec for the EVALSHA_RO command using RESP protocol.
 *
 * Uses [eu.mirovan.rethis.shared.decoders.general.RTypeDecoder] for
 * response decoding and direct encoding for requests.
 */
object EvalShaRoCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * Keys must come before args, because numkeys is the key count as decimal text and marks where
     * the keys end.
     */
    fun encode(charset: Charset, sha1: String, vararg key: String, arg: List<String>): CommandRequest {
        // Name, sha1 and numkeys, plus each key and arg.
        val argCount = 1 + 1 + 1 + key.size + arg.size

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(sha1.toByteArray(charset))
        buffer.writeBulkString(key.size.toString().toByteArray(charset))
        key.forEach { element ->
            buffer.writeBulkString(element.toByteArray(charset))
        }
        arg.forEach { element ->
            buffer.writeBulkString(element.toByteArray(charset))
        }

        return CommandRequest(
            buffer,
            RedisOperation.READ,
            BLOCKING_STATUS,
            "EVALSHA_RO",
        )
    }

    /**
     * Encodes the command with slot validation for cluster mode.
     *
     * @throws [KeyAbsentException] if no keys are provided
     */
    fun encodeWithSlot(charset: Charset, sha1: String, vararg key: String, arg: List<String>): CommandRequest {
        var slot: Int? = null
        key.forEach {
            slot = slot.validateSlot(CRC16.lookup(it.toByteArray(charset)))
        }
        slot ?: throw KeyAbsentException("Expected key is not provided")
        val request = encode(charset, sha1, *key, arg = arg)
        return request.withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * The 10 after $ is the byte length of EVALSHA_RO.
     */
    private val COMMAND_HEADER: ByteArray = "${'$'}10\r\nEVALSHA_RO\r\n".encodeToByteArray()
}
