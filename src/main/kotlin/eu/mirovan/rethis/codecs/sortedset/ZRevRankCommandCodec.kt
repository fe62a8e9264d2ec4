/*
 * Builds the RESP request for ZREVRANK, which asks for a member's position in a sorted set counted
 * from the highest score, and turns the reply into a Long. encode writes the header, key and
 * member. encodeWithSlot tags that same request with the key's cluster slot. decode returns null
 * when the key or member is absent, and throws for any reply that is neither an integer nor a
 * null.
 */
package eu.mirovan.rethis.codecs.sortedset

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZRevRankCommandCodec {
  private const val BLOCKING_STATUS = false

  fun encode(charset: Charset, key: String, member: String): CommandRequest {
    val buffer = Buffer()
    buffer.write(COMMAND_HEADER)
    buffer.writeBulkString(key.toByteArray(charset))
    buffer.writeBulkString(member.toByteArray(charset))

    return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "ZREVRANK")
  }

  fun encodeWithSlot(charset: Charset, key: String, member: String): CommandRequest {
    var slot: Int? = null
    slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
    val request = encode(charset, key, member)
    // Redis Cluster has 16384 hash slots
    return request.withSlot(slot % 16384)
  }

  fun decode(
    input: Buffer,
    charset: Charset,
  ): Long? =
      input.parseCode(RespCode.INTEGER).let { code ->
        when (code) {
          RespCode.INTEGER -> {
            IntegerDecoder
                .decode(
                  input,
                  charset,
                  code,
                )
          }

          // A missing member comes back as a null bulk string under RESP2 and as a null under
          // RESP3, so both codes map to null.
          RespCode.NULL, RespCode.BULK -> null

          else -> {
            throw UnexpectedResponseType(
              "Expected [INTEGER, NULL] but got $code",
              tryInferCause(
                input,
                code,
              ),
            )
          }
        }
      }

  /**
   * A three-element array: the 8-byte name ZREVRANK, then key and member.
   */
  private val COMMAND_HEADER = "*3\r\n\$8\r\nZREVRANK\r\n".encodeToByteArray()
}
