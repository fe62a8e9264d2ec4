/*
 * Builds the TS.DELETERULE request for a source key and a destination key, and reads its
 * simple-string reply. encode writes a prebuilt header, then both keys as bulk strings, into a
 * Buffer. encodeWithSlot hashes each key with CRC16, combines the two hashes through validateSlot,
 * and tags the request with the result reduced to the 16384 cluster slots. decode checks the reply
 * code before decoding.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object TsDeleteRuleCommandCodec {
    fun encode(charset: Charset, sourceKey: String, destKey: String): CommandRequest {
        val buffer = Buffer().apply {
            // The header already carries the array count of 3 (command name, source key,
            // destination key), so no count is computed here. Adding an argument means changing
            // COMMAND_HEADER as well.
            write(COMMAND_HEADER)
            writeBulkString(sourceKey.toByteArray(charset))
            writeBulkString(destKey.toByteArray(charset))
        }
        return CommandRequest(data = buffer, command = "TS.DELETERULE", isBlocking = BLOCKING_STATUS, operation = RedisOperation.WRITE)
    }

    /**
     * Delegates to encode; the request takes the slot that both keys share.
     */
    fun encodeWithSlot(charset: Charset, sourceKey: String, destKey: String): CommandRequest {
        val slot = CRC16.lookup(sourceKey.toByteArray(charset)).validateSlot(CRC16.lookup(destKey.toByteArray(charset)))
        // Taking the value modulo 16384 maps it onto the Redis Cluster slot range 0 to 16383.
        return encode(charset, sourceKey, destKey).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        // Any reply other than a simple string, such as an error, is raised as
        // UnexpectedResponseType with whatever cause tryInferCause derives from the buffer.
        when (code) {
            RespCode.SIMPLE_STRING -> return SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    private val BLOCKING_STATUS = false
    /**
     * $13 is the byte length of the bulk string TS.DELETERULE.
     */
    private val COMMAND_HEADER = "*3\r\n\$13\r\nTS.DELETERULE\r\n".encodeToByteArray()
}
