/*
 * Encodes CMS.MERGE, which combines source sketches into a destination with an optional WEIGHTS
 * section, and decodes its simple-string reply. encode counts the arguments before writing because
 * the array header must come first. encodeWithSlot folds the CRC16 of the destination and of every
 * source through validateSlot before reducing the result to a slot.
 */
package eu.mirovan.rethis.codecs.cms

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
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

// Codec for the CMS.MERGE command.

object CmsMergeCommandCodec {
    private val COMMAND_HEADER = "\$9\r\nCMS.MERGE\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, destination: String, source: Array<String>, weight: List<Double>): CommandRequest {
        // The count is the command, the destination, numkeys, each source, the WEIGHTS token if
        // any weight is given, and each weight. Two sources with two weights give 1+1+1+2+1+2 = 8.
        var argCount = 0
        argCount += 1
        argCount += 1
        argCount += 1 // numkeys
        argCount += source.size
        if (weight.isNotEmpty()) argCount += 1
        argCount += weight.size

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(destination.toByteArray(charset))
        // numkeys is source.size written as text, so it always matches the number of keys that
        // follow.
        buffer.writeBulkString(source.size.toString().toByteArray(charset))
        for (entry in source) {
            buffer.writeBulkString(entry.toByteArray(charset))
        }
        // With an empty weight list, neither the WEIGHTS token nor any weight is written, which
        // keeps the count above in step.
        if (weight.isNotEmpty()) {
            buffer.writeBulkString(RedisToken.WEIGHTS)
        }
        for (entry in weight) {
            buffer.writeBulkString(entry.toString().toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CMS.MERGE")
    }

    fun encodeWithSlot(charset: Charset, destination: String, source: Array<String>, weight: List<Double>): CommandRequest {
        // The running value starts at the destination's CRC16, and each source key's CRC16 is
        // passed to validateSlot against it. The modulo is applied only to the final value.
        val slot = source.fold(CRC16.lookup(destination.toByteArray(charset))) { s, key -> s.validateSlot(CRC16.lookup(key.toByteArray(charset))) }
        return encode(charset, destination, source = source, weight).withSlot(slot % 16384)
    }

    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
