/*
 * Encodes BF.RESERVE with a key, an error rate and a capacity, plus an optional EXPANSION pair and
 * a NONSCALING flag, and decodes the simple-string reply. encode counts the arguments first so the
 * array header matches what it writes. It then writes them in a fixed order that does not depend
 * on how the parameters were passed. decode accepts only a simple string and throws
 * UnexpectedResponseType for anything else.
 */
package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode.SIMPLE_STRING
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object BfReserveCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, errorRate: Double, capacity: Long, expansion: Long?, nonscaling: Boolean?): CommandRequest {
        val buffer = Buffer()

        var argCount = 1 // command name

        // Key (1)
        argCount++ // key

        // Required arguments (2)
        argCount++ // errorRate
        argCount++ // capacity

        // Optional arguments
        expansion?.let { argCount += 2 } // EXPANSION + expansion
        // Null and false both leave NONSCALING out, so only true adds the flag; the write step
        // below follows the same rule.
        nonscaling?.let { if (it) argCount += 1 } // NONSCALING flag

        // With expansion set and nonscaling true, the count is 4 + 2 + 1 = 7; with both null it is
        // 4.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)

        // Key
        buffer.writeBulkString(key.toByteArray(charset))

        // Required: errorRate
        buffer.writeBulkString(errorRate.toString().toByteArray(charset))

        // Required: capacity
        buffer.writeLongArg(capacity, charset)

        // Optional: EXPANSION expansion
        expansion?.let {
            buffer.writeBulkString(RedisToken.EXPANSION)
            buffer.writeLongArg(it, charset)
        }

        // Optional: NONSCALING flag
        nonscaling?.let {
            if (it) buffer.writeBulkString(RedisToken.NONSCALING)
        }

        return CommandRequest(
            buffer, RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "BF.RESERVE"
        )
    }
    /**
     * The slot comes from the CRC16 of the key bytes modulo 16384; the error rate, capacity and
     * options do not affect it.
     */
    fun encodeWithSlot(charset: Charset, key: String, errorRate: Double, capacity: Long, expansion: Long?, nonscaling: Boolean?) = encode(charset, key, errorRate, capacity, expansion, nonscaling).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): String = run {
        val code = parseCode(input, SIMPLE_STRING)
        when (code) {
            SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }

    private val COMMAND_HEADER = "\$10\r\nBF.RESERVE\r\n".encodeToByteArray()
}
