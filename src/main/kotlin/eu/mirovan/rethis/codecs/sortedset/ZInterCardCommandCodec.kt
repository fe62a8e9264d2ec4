/*
 * Builds the RESP request for the ZINTERCARD command and reads its integer reply. encode sizes the
 * array header from the key count and the optional LIMIT pair, then writes the command name,
 * numkeys, the keys and LIMIT. encodeWithSlot passes each key's CRC16 through validateSlot to
 * settle on one slot, then attaches it to the same request. decode accepts only an integer reply.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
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

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZInterCardCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(
        charset: Charset,
        vararg key: String,
        limit: Long?,
    ): CommandRequest {
        // With two keys and limit 5 this gives 1 + 1 + 2 + 2 = 6; the header count must match the
        // bulk strings written below.
        val argCount =
            1 /* zintercard */ +
                1 /* numkeys */ +
                key.size /* keys */ +
                (limit?.let { 1 /* keyword */ + 1 /* arg */ } ?: 0)
        return Buffer().let {
            it.writeArrayHeader(argCount)
            it.write(COMMAND_HEADER)
            // numkeys is sent as decimal text so the server knows where the keys end and LIMIT
            // begins.
            it.writeBulkString(key.size.toString().toByteArray(charset))
            key.forEach { arg -> it.writeBulkString(arg.toByteArray(charset)) }
            if (limit != null) {
                it.writeBulkString(RedisToken.LIMIT)
                it.writeLongArg(limit, charset)
            }
            CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "ZINTERCARD")
        }
    }
    fun encodeWithSlot(
        charset: Charset,
        vararg key: String,
        limit: Long?,
    ): CommandRequest =
        key.fold<String, Int?>(null) { acc, arg -> acc.validateSlot(CRC16.lookup(arg.toByteArray(charset))) }.let { slot ->
            if (slot == null) throw KeyAbsentException("Expected key is not provided")
            // The fold starts from null, so an empty key list reaches the throw above; modulo
            // 16384 keeps the slot in the cluster range.
            encode(charset, *key, limit = limit).withSlot(slot % 16384)
        }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Any other reply code raises UnexpectedResponseType with a cause inferred from the
            // input.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else ->
                throw UnexpectedResponseType("Expected [INTEGER] but got ${code}", tryInferCause(input, code))
        }
    }

    /**
     * Pre-encoded bulk string; 10 is the byte length of ZINTERCARD.
     */
    private val COMMAND_HEADER = "\$10\r\nZINTERCARD\r\n".encodeToByteArray()
}
