/*
 * Encodes PEXPIREAT key time [condition], which sets a key's expiry to an absolute instant in Unix
 * milliseconds, and decodes the integer reply as a Boolean. The array header is written on each
 * call because the condition token is optional, and its count must agree with the tokens that
 * follow. encode converts the Instant to epoch milliseconds and, when a condition is given, writes
 * exactly one of GT, LT, NX or XX. encodeWithSlot attaches the key's cluster slot.
 */
package eu.mirovan.rethis.codecs.generic

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlin.time.Instant

import kotlinx.io.Buffer

internal object PExpireAtCommandCodec {
    /**
     * No array prefix: the element count depends on the condition and is written at encode time.
     */
    private val COMMAND_HEADER = "$9\r\nPEXPIREAT\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        unixTimeMilliseconds: Instant,
        condition: UpdateStrategyOption?,
    ): CommandRequest {
        // PEXPIREAT, the key and the time, plus one token for a condition.
        var argCount = 3
        // With NX the count is 4, so "*4" precedes the header; without a condition it stays at 3.
        if (condition != null) argCount += 1

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // toEpochMilliseconds drops any sub-millisecond part, so the server sees whole
        // milliseconds only.
        buffer.writeLongArg(unixTimeMilliseconds.toEpochMilliseconds(), charset)
        condition?.let {
            // The nested when splits the condition into its comparison pair (GT, LT) and its
            // existence pair (NX, XX), and each branch writes one token, matching the single
            // element added to argCount.
            when (it) {
                is UpdateStrategyOption.ComparisonRule -> when (it) {
                    is UpdateStrategyOption.GT -> buffer.writeBulkString(RedisToken.GT)
                    is UpdateStrategyOption.LT -> buffer.writeBulkString(RedisToken.LT)
                }
                is UpdateStrategyOption.ExistenceRule -> when (it) {
                    is UpdateStrategyOption.NX -> buffer.writeBulkString(RedisToken.NX)
                    is UpdateStrategyOption.XX -> buffer.writeBulkString(RedisToken.XX)
                }
            }
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "PEXPIREAT")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        unixTimeMilliseconds: Instant,
        condition: UpdateStrategyOption?,
    ): CommandRequest {
        // The cluster slot is the CRC16 of the key's bytes modulo 16384, so the request goes to
        // the node owning that key.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, unixTimeMilliseconds, condition).withSlot(slot % 16384)
    }

    /**
     * True when the timeout was set; a missing key or an unmet condition gives false.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Only 1 is true; 0 and any other integer give false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
