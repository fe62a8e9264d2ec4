package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.sortedset.ZPopCommonOption
import eu.mirovan.rethis.shared.response.common.MPopResult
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

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZMPopCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(
        charset: Charset,
        where: ZPopCommonOption,
        vararg key: String,
        count: Long?,
    ): CommandRequest {
        // Element count of the RESP array: the name, numkeys, the keys, MIN or MAX, then COUNT n.
        val argCount =
            1 /* zmpop */ +
                1 /* numkeys */ +
                key.size /* keys */ +
                1 /* where */ +
                (count?.let { 1 /* keyword */ + 1 /* arg */ } ?: 0)
        return Buffer().let {
            it.writeArrayHeader(argCount)
            it.write(COMMAND_HEADER)
            it.writeBulkString(key.size.toString().toByteArray(charset))
            key.forEach { arg -> it.writeBulkString(arg.toByteArray(charset)) }
            // MIN or MAX goes after the keys, although it is the first parameter.
            it.writeBulkString(where.toString().toByteArray(charset))
            if (count != null) {
                it.writeBulkString(RedisToken.COUNT)
                it.writeLongArg(count, charset)
            }
            CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "ZMPOP")
        }
    }

    /**
     * Each key's CRC16 slot is folded through validateSlot. An empty key array leaves the result
     * null, which raises KeyAbsentException.
     */
    fun encodeWithSlot(
        charset: Charset,
        where: ZPopCommonOption,
        vararg key: String,
        count: Long?,
    ): CommandRequest =
        key.fold<String, Int?>(null) { acc, arg -> acc.validateSlot(CRC16.lookup(arg.toByteArray(charset))) }.let { slot ->
            if (slot == null) throw KeyAbsentException("Expected key is not provided")
            encode(charset, where, *key, count = count).withSlot(slot % 16384)
        }

    /**
     * The reply is `[key, [[member, score], ...]]`, one [MPopResult] per member; the score is a
     * bulk string in RESP2 and a double in RESP3. Nothing to pop gives an empty list.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): List<MPopResult> =
        when (val reply = RTypeDecoder.decode(input, charset)) {
            is RType.Null -> emptyList()
            is RType.Arr -> {
                val key = (reply.value[0] as RType.Str).value
                (reply.value[1] as RType.Arr).value.map {
                    val (member, score) = (it as RType.Arr).value
                    // RESP2 writes infinite scores as "inf" and "-inf".
                    val value = if (score is RType.Dbl) score.value else (score as RType.Str).value.replace("inf", "Infinity").toDouble()
                    MPopResult(key, (member as RType.Str).value, value)
                }
            }
            else -> throw UnexpectedResponseType("Expected [ARRAY, NULL] but got $reply", null)
        }

    /**
     * Holds only the 5-byte command name as a bulk string.
     */
    private val COMMAND_HEADER = "\$5\r\nZMPOP\r\n".encodeToByteArray()
}
