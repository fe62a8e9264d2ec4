/*
 * Builds the RESP request for ZREMRANGEBYRANK, which deletes the members of a sorted set whose
 * ranks fall between start and stop, and reads the integer reply. encode writes a fixed header,
 * then the key and both ranks, into a fresh buffer. encodeWithSlot returns that same request
 * tagged with the key's cluster hash slot. decode accepts only an INTEGER reply, the removed
 * count, and throws on anything else.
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
import eu.mirovan.rethis.utils.writeLongArg
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ZRemRangeByRankCommandCodec {
  private const val BLOCKING_STATUS = false

  /**
   * Tagged WRITE because the command removes members.
   */
  fun encode(charset: Charset, key: String, start: Long, stop: Long): CommandRequest {
    val buffer = Buffer()
    buffer.write(COMMAND_HEADER)
    buffer.writeBulkString(key.toByteArray(charset))

    // Ranks are inclusive and may be negative, where -1 is the last member.
    buffer.writeLongArg(start, charset)
    buffer.writeLongArg(stop, charset)

    return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "ZREMRANGEBYRANK")
  }

  fun encodeWithSlot(charset: Charset, key: String, start: Long, stop: Long): CommandRequest {
    var slot: Int? = null
    // The slot is computed from the key bytes in the same charset that encode puts on the wire, so
    // it matches the key actually sent.
    slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
    val request = encode(charset, key, start, stop)
    // Redis Cluster has 16384 hash slots
    return request.withSlot(slot % 16384)
  }

  fun decode(
    input: Buffer,
    charset: Charset,
  ): Long =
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

          else -> {
            throw UnexpectedResponseType(
              "Expected [INTEGER] but got $code",
              tryInferCause(
                input,
                code,
              ),
            )
          }
        }
      }

  /**
   * A four-element array: the 15-byte command name, then key, start and stop.
   */
  private val COMMAND_HEADER = "*4\r\n\$15\r\nZREMRANGEBYRANK\r\n".encodeToByteArray()
}
