/*
 * Encodes PEXPIRE for one key with a millisecond timeout and an optional GT, LT, NX or XX
 * condition, and decodes the integer reply as a Boolean. encode first counts the arguments, then
 * writes the array header, the command name, the key, the timeout and the condition token in that
 * order. encodeWithSlot wraps encode and tags the request with the key's cluster slot. The request
 * is marked as a non-blocking write.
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

import kotlin.time.Duration

import kotlinx.io.Buffer

internal object PExpireCommandCodec {
    /**
     * Only the command name is prebuilt, because the array header's count depends on whether a
     * condition is given.
     */
    private val COMMAND_HEADER = "$7\r\nPEXPIRE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        milliseconds: Duration,
        condition: UpdateStrategyOption?,
    ): CommandRequest {
        // PEXPIRE, the key and the milliseconds give 3 elements, and any condition adds one. A GT
        // call therefore sends `*4`, while a null condition sends `*3`.
        var argCount = 0
        argCount += 1
        argCount += 1
        argCount += 1
        // This branch must stay in step with the token-writing branch below. Otherwise the array
        // header would announce a different element count than is written.
        condition?.let { when (it) {
            is UpdateStrategyOption.ComparisonRule -> {
                when(it) {
                    is UpdateStrategyOption.GT -> argCount += 1
                    is UpdateStrategyOption.LT -> argCount += 1
                }
            }
            is UpdateStrategyOption.ExistenceRule -> {
                when(it) {
                    is UpdateStrategyOption.NX -> argCount += 1
                    is UpdateStrategyOption.XX -> argCount += 1
                }
            }
        } }

        val buffer = Buffer()
        // The array header must come before the command name, and its count comes from the tally
        // above.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        // inWholeMilliseconds truncates toward zero, so 1.5 seconds sends 1500 and anything under
        // one millisecond sends 0.
        buffer.writeLongArg(milliseconds.inWholeMilliseconds, charset)
        condition?.let { when (it) {
            is UpdateStrategyOption.ComparisonRule -> {
                when(it) {
                    is UpdateStrategyOption.GT -> buffer.writeBulkString(RedisToken.GT)
                    is UpdateStrategyOption.LT -> buffer.writeBulkString(RedisToken.LT)
                }
            }
            is UpdateStrategyOption.ExistenceRule -> {
                when(it) {
                    is UpdateStrategyOption.NX -> buffer.writeBulkString(RedisToken.NX)
                    is UpdateStrategyOption.XX -> buffer.writeBulkString(RedisToken.XX)
                }
            }
        } }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "PEXPIRE")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        milliseconds: Duration,
        condition: UpdateStrategyOption?,
    ): CommandRequest {
        var slot: Int? = null
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))

        val request = encode(
            charset,
            key,
            milliseconds,
            condition,
        )
        return request.withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Only a reply of 1 yields true; 0 or any other integer yields false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L

            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
