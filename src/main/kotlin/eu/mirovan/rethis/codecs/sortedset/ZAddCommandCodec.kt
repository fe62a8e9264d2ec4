/*
 * Encodes a ZADD request as a RESP array whose members are strings, and decodes the server's
 * reply. encode first counts the array elements, then writes the header, command name, key,
 * optional NX or XX, GT or LT and CH flags, and the score and member pairs in that same order, so
 * the count and the writes must change together. encodeWithSlot derives a cluster slot from the
 * key and delegates to encode. decode turns an integer reply into a Long and a null reply into
 * null.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.shared.response.sortedset.ZMember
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
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

internal object ZAddCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false
    /**
     * The command name is pre-encoded as a bulk string, where the 4 is the byte length of ZADD,
     * and it is written as is rather than through writeBulkString.
     */
    private val COMMAND_HEADER = "${'$'}4\r\nZADD\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        vararg data: ZMember,
        condition: UpdateStrategyOption.ExistenceRule?,
        comparison: UpdateStrategyOption.ComparisonRule?,
        change: Boolean?,
    ): CommandRequest {
        // Must equal the number of bulk strings written below, or the array header will not match
        // its body; for example a key with XX, GT and three members gives 1 + 1 + 1 + 1 + 3 * 2 =
        // 10.
        var elementsCount = 0
        elementsCount += 1 // command selector
        elementsCount += 1 // key
        if (condition != null) when(condition) {
            is UpdateStrategyOption.NX -> elementsCount += 1
            is UpdateStrategyOption.XX -> elementsCount += 1
        }
        if (comparison != null) when(comparison) {
            is UpdateStrategyOption.GT -> elementsCount += 1
            is UpdateStrategyOption.LT -> elementsCount += 1
        }
        // CH is counted, and written below, only when change is true; false and null both leave it
        // out.
        if (change != null) if (change) elementsCount += 1
        data.forEach { _ ->
            elementsCount += 1 // score
            elementsCount += 1 // member
        }

        val buffer = Buffer()
        buffer.writeArrayHeader(elementsCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        if (condition != null) when(condition) {
            is UpdateStrategyOption.NX -> buffer.writeBulkString(RedisToken.NX)
            is UpdateStrategyOption.XX -> buffer.writeBulkString(RedisToken.XX)
        }

        if (comparison != null) when(comparison) {
            is UpdateStrategyOption.GT -> buffer.writeBulkString(RedisToken.GT)
            is UpdateStrategyOption.LT -> buffer.writeBulkString(RedisToken.LT)
        }

        if (change != null) if (change) buffer.writeBulkString(RedisToken.CH)

        data.forEach {
            // Each pair puts the score first, as its decimal toString text, and then the member,
            // both encoded with the same charset as the key.
            buffer.writeBulkString(it.score.toString().toByteArray(charset))
            buffer.writeBulkString(it.member.toByteArray(charset))
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "ZADD"
        )
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        data: Array<ZMember>,
        condition: UpdateStrategyOption.ExistenceRule?,
        comparison: UpdateStrategyOption.ComparisonRule?,
        change: Boolean?,
    ): CommandRequest {
        var slot: Int? = null
        // The slot comes from the CRC16 of the key bytes in the given charset and is reduced
        // modulo 16384 below; a CRC of 20000, for example, yields slot 3616.
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        return encode(
            charset = charset,
            key = key,
            data = data,
            condition = condition,
            comparison = comparison,
            change = change,
        ).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long? {
        val code = input.parseCode(RespCode.INTEGER)
        // Any code other than INTEGER or NULL raises UnexpectedResponseType, carrying whatever
        // cause tryInferCause derives from the input.
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            RespCode.NULL -> null
            else -> throw UnexpectedResponseType("Expected [INTEGER, NULL] but got $code", input.tryInferCause(code))
        }
    }
}
