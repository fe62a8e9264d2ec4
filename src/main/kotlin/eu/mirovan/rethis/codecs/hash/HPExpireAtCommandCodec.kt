package eu.mirovan.rethis.codecs.hash

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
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

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray
import kotlin.time.Instant
import kotlinx.io.Buffer

// HPEXPIREAT key unix-time-milliseconds [NX | XX | GT | LT] FIELDS numfields field [field ...]

internal object HPExpireAtCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * Only the command name is constant here, because the array length depends on the condition
     * and on how many fields are passed.
     */
    private val COMMAND_HEADER = "$10\r\nHPEXPIREAT\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        unixTimeMilliseconds: Instant,
        condition: UpdateStrategyOption?,
        vararg field: String,
    ): CommandRequest {
        // Command, key and time, one token for a condition, the FIELDS token and its count, then
        // each field.
        val argsCount =
            1 + 1 + 1 + (if (condition != null) 1 else 0) + (if (field.isNotEmpty()) 2 else 0) + field.size
        return Buffer().apply {
            writeArrayHeader(argsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(unixTimeMilliseconds.toEpochMilliseconds(), charset)
            // The condition goes after the time and before FIELDS.
            condition?.let {
                when (it) {
                    is UpdateStrategyOption.ComparisonRule -> when (it) {
                        is UpdateStrategyOption.GT -> writeBulkString(RedisToken.GT)
                        is UpdateStrategyOption.LT -> writeBulkString(RedisToken.LT)
                    }
                    is UpdateStrategyOption.ExistenceRule -> when (it) {
                        is UpdateStrategyOption.NX -> writeBulkString(RedisToken.NX)
                        is UpdateStrategyOption.XX -> writeBulkString(RedisToken.XX)
                    }
                }
            }
            if (field.isNotEmpty()) {
                writeBulkString(RedisToken.FIELDS)
                writeBulkString(field.size.toString().toByteArray(charset))
            }
            field.forEach { writeBulkString(it.toByteArray(charset)) }
        }.run { CommandRequest(this, RedisOperation.WRITE, BLOCKING_STATUS, "HPEXPIREAT") }
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        unixTimeMilliseconds: Instant,
        condition: UpdateStrategyOption?,
        vararg field: String,
    ): CommandRequest {
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, unixTimeMilliseconds, condition, *field).withSlot(slot % 16384)
    }

    /**
     * One integer per field, in the order asked: -2 no such field or key, 0 condition not met,
     * 1 expiry set, 2 field deleted (a time of 0 or in the past).
     */
    fun decode(input: Buffer, charset: Charset): List<Long> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayLongDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }
    }
}
