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

object ZRemRangeByScoreCommandCodec {
  private const val BLOCKING_STATUS = false

  fun encode(charset: Charset, key: String, min: Double, max: Double): CommandRequest {
    val buffer = Buffer()
    buffer.write(COMMAND_HEADER)
    buffer.writeBulkString(key.toByteArray(charset))
    // Scores are sent as Kotlin's Double text; both bounds are inclusive.
    buffer.writeBulkString(min.toString().toByteArray(charset))
    buffer.writeBulkString(max.toString().toByteArray(charset))

    return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "ZREMRANGEBYSCORE")
  }

  fun encodeWithSlot(charset: Charset, key: String, min: Double, max: Double): CommandRequest {
    var slot: Int? = null
    slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))
    val request = encode(charset, key, min, max)
    // Redis Cluster has 16384 hash slots
    return request.withSlot(slot % 16384)
  }

  /**
   * The reply is the number of members removed.
   */
  fun decode(
    input: Buffer,
    charset: Charset,
  ): Long =
      input.parseCode(RespCode.INTEGER).let { code ->
        when (code) {
          RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
          else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", tryInferCause(input, code))
        }
      }

  /**
   * Four array elements: the command name, key, min and max. 16 is the byte length of
   * ZREMRANGEBYSCORE.
   */
  private val COMMAND_HEADER = "*4\r\n\$16\r\nZREMRANGEBYSCORE\r\n".encodeToByteArray()
}
