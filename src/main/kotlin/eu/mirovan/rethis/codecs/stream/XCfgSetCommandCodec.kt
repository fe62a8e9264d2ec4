/*
 * Builds the XCFGSET request for one stream key, with optional IDMP-DURATION and IDMP-MAXSIZE
 * pairs, and reads the reply as a success flag. encode writes a RESP array into a fresh buffer.
 * encodeWithSlot wraps that request with a cluster slot taken from the key. decode consumes the
 * server's answer from the input buffer.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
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
import eu.mirovan.rethis.utils.writeLongArg

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object XCfgSetCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        key: String,
        idmpDuration: Long?,
        idmpMaxSize: Long?,
    ): CommandRequest {
        // Counts the command name and the key, and each option that is set adds two more. With
        // both options given the array header says 6; with neither it says 2.
        var argCount = 1
        argCount++

        if (idmpDuration != null) {
            argCount++ // IDMP-DURATION
            argCount++ // value
        }

        if (idmpMaxSize != null) {
            argCount++ // IDMP-MAXSIZE
            argCount++ // value
        }

        val buffer = Buffer()
        // The header count has to match the bulk strings written below, so each option block
        // writes exactly the token and value counted above.
        writeArrayHeader(buffer, argCount)
        buffer.write(COMMAND_HEADER)

        writeBulkString(buffer, key.toByteArray(charset))

        idmpDuration?.let {
            writeBulkString(buffer, RedisToken.IDMP_DURATION)
            writeLongArg(buffer, it, charset)
        }

        idmpMaxSize?.let {
            writeBulkString(buffer, RedisToken.IDMP_MAXSIZE)
            writeLongArg(buffer, it, charset)
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "XCFGSET")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        idmpDuration: Long?,
        idmpMaxSize: Long?,
    ): CommandRequest {
        var slot: Int? = null
        // The slot comes from CRC16 of the key bytes in the given charset, and the modulo keeps it
        // within the 16384 cluster slots.
        slot = validateSlot(slot, CRC16.lookup(key.toByteArray(charset)))

        return encode(charset, key, idmpDuration, idmpMaxSize).withSlot(slot % 16384)
    }

    fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val code = parseCode(input, RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> {
                // The result is true only when the simple string is exactly OK, so any other
                // simple string yields false rather than an error.
                SimpleStringDecoder.decode(input, charset, code) == "OK"
              }

            else -> {
                throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
              }
          }
      }

    private val COMMAND_HEADER = "$7\r\nXCFGSET\r\n".encodeToByteArray()
  }
