/*
 * Builds ZREVRANK with an optional WITHSCORE flag and decodes the reply into a list of Longs.
 * encode writes the array length itself, 4 with the flag and 3 without, before the shared name
 * header, then the key, the member and the optional token. encodeWithSlot tags that request with
 * the key's cluster slot. decode accepts an array, a bare integer or a null reply and rejects
 * anything else.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZRevRankWithScoreCommandCodec {
  private const val BLOCKING_STATUS = false

  fun encode(charset: Charset, key: String, member: String, withScore: Boolean): CommandRequest {
    val buffer = Buffer()
    // The count covers the name, key, member and, when withScore is set, the WITHSCORE token, so
    // it must equal the number of bulk strings written below.
    buffer.writeArrayHeader(if (withScore) 4 else 3)
    buffer.write(COMMAND_HEADER)
    buffer.writeBulkString(key.toByteArray(charset))
    buffer.writeBulkString(member.toByteArray(charset))

    if (withScore) {
      buffer.writeBulkString(RedisToken.WITHSCORE)
    }

    return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ZREVRANK")
  }

  fun encodeWithSlot(charset: Charset, key: String, member: String, withScore: Boolean): CommandRequest {
    var slot: Int? = null
    slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
    val request = encode(charset, key, member, withScore)
    // Redis Cluster has 16384 hash slots
    return request.withSlot(slot % 16384)
  }

  /**
   * WITHSCORE gives [rank, score], the score a bulk string in RESP2 and a double in RESP3, and
   * taken as a whole number; without it the reply is the rank alone. A missing key or member
   * gives an empty list, and any other reply type throws.
   */
  fun decode(
    input: Buffer,
    charset: Charset,
  ): List<Long> =
      input.parseCode(RespCode.ARRAY).let { code ->
        when (code) {
          RespCode.ARRAY -> {
            // Each element becomes a Long: an integer is kept, a double is truncated, and a string
            // is parsed after inf is turned into Infinity, so "3.5" gives 3 and "-inf" gives
            // Long.MIN_VALUE. An element of any other type fails the cast to RType.Str.
            ArrayRTypeDecoder
                .decode(
                  input,
                  charset,
                  code,
                ).map { (it as? RType.Num)?.value ?: ((it as? RType.Dbl)?.value ?: (it as RType.Str).value.replace("inf", "Infinity").toDouble()).toLong() }
          }

          RespCode.INTEGER -> listOf(IntegerDecoder.decode(input, charset, code))

          RespCode.BULK, RespCode.NULL -> emptyList()

          else -> {
            throw UnexpectedResponseType(
              "Expected [ARRAY, INTEGER, NULL] but got $code",
              tryInferCause(
                input,
                code,
              ),
            )
          }
        }
      }

  /**
   * There is no array prefix here, because encode writes the element count, which depends on
   * withScore.
   */
  private val COMMAND_HEADER = "\$8\r\nZREVRANK\r\n".encodeToByteArray()
}
