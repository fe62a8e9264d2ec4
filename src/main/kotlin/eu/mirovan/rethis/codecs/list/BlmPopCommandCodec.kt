/*
 * Builds BLMPOP requests and turns the reply into one MPopResult per popped element. BLMPOP pops
 * from the first non-empty list among the keys and may wait up to the timeout. encode derives the
 * array count from the key count and the optional COUNT pair. encodeWithSlot needs at least one
 * key and folds all keys into one slot. decode walks the RTypeDecoder result.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.response.common.MPopResult
import eu.mirovan.rethis.shared.response.common.MoveDirection
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Each encoded array is BLMPOP, the timeout, numkeys, every key, the direction and, when a count
 * is given, COUNT and the count.
 */
object BlmPopCommandCodec {
    private val COMMAND_HEADER = "$6\r\nBLMPOP\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = true

    /**
     * With keys "a" and "b" and count 3, the array count is 1+1+1+2+1+2 = 8; with count null it is
     * 6.
     */
    fun encode(charset: Charset, timeout: Double, vararg key: String, where: MoveDirection, count: Long?): CommandRequest {
        // The command name, the timeout, numkeys, the keys and the direction, then COUNT n.
        val argCount: Int = 1 + 1 + 1 + key.size + 1 + (count?.let { 2 } ?: 0)

        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(timeout.toString().toByteArray(charset))
            // numkeys is the key count as decimal text and tells the server where the keys end and
            // the direction begins.
            writeBulkString(key.size.toString().toByteArray(charset))
            key.forEach {
                writeBulkString(it.toByteArray(charset))
            }
            writeBulkString(where.toString().toByteArray(charset))
            // COUNT is written only when count is non-null, matching the 2 added to argCount.
            count?.let {
                writeBulkString(RedisToken.COUNT)
                writeLongArg(it, charset)
            }
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "BLMPOP")
    }

    fun encodeWithSlot(charset: Charset, timeout: Double, vararg key: String, where: MoveDirection, count: Long?): CommandRequest {
        var slot: Int? = null
        key.forEach {
            slot = validateSlot(slot, CRC16.lookup(it.toByteArray(charset)))
        }
        return encode(charset, timeout, *key, where = where, count = count)
            .withSlot((slot ?: throw KeyAbsentException("Expected key is not provided")) % 16_384)
    }

    /**
     * The reply is `[key, [element, ...]]`, one [MPopResult] per element; null when the timeout
     * ran out (RESP2 `*-1`, RESP3 `_`).
     */
    fun decode(response: Buffer, charset: Charset): List<MPopResult>? =
        when (val reply = RTypeDecoder.decode(response, charset)) {
            is RType.Null -> null
            is RType.Arr -> {
                // Index 0 is the list the elements came from, and its name is repeated in every
                // result, so ["q", ["x", "y"]] becomes (q, x) and (q, y). A reply of another shape
                // fails these casts with ClassCastException rather than UnexpectedResponseType.
                val key = (reply.value[0] as RType.Str).value
                (reply.value[1] as RType.Arr).value.map { MPopResult(key, (it as RType.Str).value) }
            }
            else -> throw UnexpectedResponseType("Expected [ARRAY, NULL] but got $reply", null)
        }
}
