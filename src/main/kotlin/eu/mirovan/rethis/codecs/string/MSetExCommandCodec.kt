/*
 * Builds the RESP request for MSETEX and reads its integer reply. encode sizes the array from the
 * pair count and the optional condition and expiration. It then writes the name, numkeys, every
 * pair, the condition token, and the expiration token with its argument. encodeWithSlot folds the
 * CRC16 of every key through validateSlot, delegates to encode and tags the request with the
 * resulting slot. decode turns the reply into a Boolean. Only the constant header is shared, so
 * the calls need no set order.
 */
package eu.mirovan.rethis.codecs.string

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.MSetExOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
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
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Codec for the redis `MSETEX` command:
 * `MSETEX numkeys key value [key value ...] [NX | XX] [EX s | PX ms | EXAT s | PXAT ms | KEEPTTL]`.
**/
object MSetExCommandCodec {
    /**
     * Passing no pairs still writes a request, with numkeys "0"; only encodeWithSlot rejects an
     * empty data.
     */
    fun encode(
        charset: Charset,
        vararg data: KeyValue,
        condition: MSetExOption.Condition?,
        expiration: MSetExOption.Expiration?,
    ): CommandRequest {
        val buffer = Buffer()

        // MSETEX, numkeys and the pairs, then the condition token and the expiration token with its
        // value (KEEPTTL has none).
        val expirationSize = when (expiration) {
            null -> 0
            // KEEPTTL is a bare token, while every other expiration carries a number after its
            // token.
            MSetExOption.KEEPTTL -> 1
            else -> 2
        }
        // The 2 counts the name and numkeys, so two pairs with NX and EX give 2 + 4 + 1 + 2 = 9
        // elements. This count must equal the bulk strings written below.
        buffer.writeArrayHeader(2 + 2 * data.size + (condition?.let { 1 } ?: 0) + expirationSize)
        buffer.write(COMMAND_HEADER)
        // numkeys is the pair count as text, "2" for two pairs, so the options that follow are not
        // read as keys.
        buffer.writeBulkString(data.size.toString().toByteArray(charset))
        data.forEach {
            buffer.writeBulkString(it.key.toByteArray(charset))
            buffer.writeBulkString(it.value.toByteArray(charset))
        }
        when (condition) {
            MSetExOption.NX -> buffer.writeBulkString(RedisToken.NX)
            MSetExOption.XX -> buffer.writeBulkString(RedisToken.XX)
            null -> {}
        }
        when (expiration) {
            is MSetExOption.EX -> {
                buffer.writeBulkString(RedisToken.EX)
                buffer.writeLongArg(expiration.seconds, charset)
            }
            is MSetExOption.PX -> {
                buffer.writeBulkString(RedisToken.PX)
                buffer.writeLongArg(expiration.milliseconds, charset)
            }
            is MSetExOption.EXAT -> {
                buffer.writeBulkString(RedisToken.EXAT)
                buffer.writeLongArg(expiration.unixSeconds, charset)
            }
            is MSetExOption.PXAT -> {
                buffer.writeBulkString(RedisToken.PXAT)
                buffer.writeLongArg(expiration.unixMilliseconds, charset)
            }
            MSetExOption.KEEPTTL -> buffer.writeBulkString(RedisToken.KEEPTTL)
            null -> {}
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "MSETEX")
    }

    fun encodeWithSlot(
        charset: Charset,
        vararg data: KeyValue,
        condition: MSetExOption.Condition?,
        expiration: MSetExOption.Expiration?,
    ): CommandRequest {
        // Every key feeds the slot, so they must all hash to one slot.
        val slot = data.fold<KeyValue, Int?>(null) { s, kv -> s.validateSlot(CRC16.lookup(kv.key.toByteArray(charset))) }
            ?: throw KeyAbsentException("Expected key is not provided")
        // The condition and expiration come after a vararg, so Kotlin only accepts them by name.
        // The raw slot value is reduced modulo 16384, so 20000 becomes 3616.
        return encode(charset, *data, condition = condition, expiration = expiration).withSlot(slot % 16384)
    }

    /**
     * True when every key was set, false when none was because the condition was not met.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        val type = parseCode(input, RespCode.INTEGER)
        return when (type) {
            // Any integer other than 1, including 0, maps to false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type) == 1L
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
        }
    }

    /**
     * This holds only the name; the array header is written in encode because its count depends on
     * the arguments.
     */
    private val COMMAND_HEADER = "$6\r\nMSETEX\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
