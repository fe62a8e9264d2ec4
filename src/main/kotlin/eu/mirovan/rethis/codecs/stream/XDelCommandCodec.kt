/*
 * Builds the XDEL request that removes the given entry IDs from one stream key, and reads the
 * integer reply. encode writes the RESP array, encodeWithSlot attaches the key's cluster slot, and
 * decode reads the reply from the input buffer.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object XDelCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        vararg id: String,
    ): CommandRequest {
        var argCount = 1
        // Counts one for the command name, one for the key and one per ID, so two IDs give 4. With
        // no IDs the request is still built, with a count of 2.
        argCount++
        id.forEach { argCount++ }

        val buffer = Buffer()
        writeArrayHeader(buffer, argCount)
        buffer.write(COMMAND_HEADER)

        writeBulkString(buffer, key.toByteArray(charset))
        // IDs are written in the order passed, each encoded with the same charset as the key.
        id.forEach { writeBulkString(buffer, it.toByteArray(charset)) }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "XDEL")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg id: String,
    ): CommandRequest {
        var slot: Int? = null
        // Only the key decides the slot, and the IDs play no part in routing.
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))

        return encode(charset, key, *id).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Long {
        val code = parseCode(input, RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> {
                IntegerDecoder.decode(input, charset, code)
              }

            else -> {
                throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
              }
          }
      }

    private val COMMAND_HEADER = "$4\r\nXDEL\r\n".encodeToByteArray()
  }
