/*
 * Encodes CLUSTER KEYSLOT for one key and decodes the slot number the server returns. encode
 * appends the key, encoded with the given charset, after a fixed three-element header and marks
 * the request as a non-blocking read. decode requires an integer reply and returns it as a Long,
 * throwing UnexpectedResponseType for any other type.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray

import kotlinx.io.Buffer

object ClusterKeySlotCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            // The key is turned into bytes with the given charset before writing, so the bulk
            // string length counts bytes, not characters.
            writeBulkString(key.toByteArray(charset))
        }
        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER KEYSLOT",
        )
    }

    fun encodeWithSlot(charset: Charset, key: String): CommandRequest {
        return encode(charset, key)
    }

    fun decode(input: Buffer, charset: Charset): Long {
        return when (val code = input.parseCode(RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * Declares three elements up front, so encode must append exactly one bulk string after these
     * two words.
     */
    private val COMMAND_HEADER = "*3\r\n$7\r\nCLUSTER\r\n$7\r\nKEYSLOT\r\n".encodeToByteArray()
}
