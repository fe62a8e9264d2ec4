/*
 * Builds a VADD request and decodes its reply. encode walks the input and the options once to
 * count the array elements. It then writes the name, key, any REDUCE options, the vector, the
 * element and the rest of the options in the order given. encodeWithSlot hashes the single key
 * with CRC16 and tags the request that encode built with one of 16384 slots. decode accepts the
 * integer reply of RESP2 or the boolean of RESP3.
 */
package eu.mirovan.rethis.codecs.vector

import eu.mirovan.rethis.shared.decoders.general.BooleanDecoder
import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.vector.VAddInput
import eu.mirovan.rethis.shared.request.vector.VAddOption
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
import kotlinx.io.Buffer
import java.nio.charset.Charset

// VADD key [REDUCE dim] (FP32 blob | VALUES num value [value ...]) element [CAS] [NOQUANT | Q8 | BIN]
//      [EF build-exploration-factor] [SETATTR attributes] [M numlinks]

object VAddCommandCodec {
    /**
     * Passed as the blocking flag, so VADD is sent as non-blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Pre-encoded RESP bulk string for the command name; the 4 is the byte length of "VADD".
     */
    private val COMMAND_HEADER = "\$4\r\nVADD\r\n".encodeToByteArray()

    fun encode(
        charset: Charset,
        key: String,
        input: VAddInput,
        element: String,
        vararg options: VAddOption,
    ): CommandRequest {
        // This count must equal the number of bulk strings written below.
        var elementsCount = 0
        elementsCount += 1 // command name
        elementsCount += 1 // key
        when (input) {
            is VAddInput.Fp32 -> elementsCount += 2 // FP32 + blob
            is VAddInput.Values -> elementsCount += 2 + input.values.size // VALUES + count + values
        }
        elementsCount += 1 // element
        options.forEach {
            // Each option counts its token, plus its value if it has one. A new option type needs
            // a branch here and in both writing passes.
            when (it) {
                is VAddOption.Reduce -> elementsCount += 2
                is VAddOption.Cas -> elementsCount += 1
                is VAddOption.NoQuant -> elementsCount += 1
                is VAddOption.Q8 -> elementsCount += 1
                is VAddOption.Bin -> elementsCount += 1
                is VAddOption.Ef -> elementsCount += 2
                is VAddOption.SetAttr -> elementsCount += 2
                is VAddOption.M -> elementsCount += 2
            }
        }

        // For example, VALUES with three numbers, element "a" and the options Q8 and Ef(200) count
        // 1 + 1 + 5 + 1 + 1 + 2 = 11.
        val buffer = Buffer()
        buffer.writeArrayHeader(elementsCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        // REDUCE must come before the vector, wherever it stands among the options.
        options.filterIsInstance<VAddOption.Reduce>().forEach {
            // Several Reduce options are each counted and each written here, so the count still
            // matches.
            buffer.writeBulkString(RedisToken.REDUCE)
            buffer.writeLongArg(it.dim, charset)
        }

        when (input) {
            is VAddInput.Fp32 -> {
                buffer.writeBulkString(RedisToken.FP32)
                // The blob is written as raw bytes, without the charset.
                buffer.writeBulkString(input.blob)
            }
            is VAddInput.Values -> {
                buffer.writeBulkString(RedisToken.VALUES)
                // The count equals the list size, so an empty list sends VALUES 0 with no values.
                buffer.writeLongArg(input.values.size.toLong(), charset)
                // Each value is sent as its toString text.
                input.values.forEach { buffer.writeBulkString(it.toString().toByteArray(charset)) }
            }
        }

        buffer.writeBulkString(element.toByteArray(charset))

        // The other options follow the element, in the order given.
        options.forEach {
            // Reduce maps to Unit here because it was already written before the vector; writing
            // it again would break the element count.
            when (it) {
                is VAddOption.Reduce -> Unit
                is VAddOption.Cas -> buffer.writeBulkString(RedisToken.CAS)
                is VAddOption.NoQuant -> buffer.writeBulkString(RedisToken.NOQUANT)
                is VAddOption.Q8 -> buffer.writeBulkString(RedisToken.Q8)
                is VAddOption.Bin -> buffer.writeBulkString(RedisToken.BIN)
                is VAddOption.Ef -> {
                    buffer.writeBulkString(RedisToken.EF)
                    buffer.writeLongArg(it.buildExplorationFactor, charset)
                }
                is VAddOption.SetAttr -> {
                    buffer.writeBulkString(RedisToken.SETATTR)
                    // The attributes are sent unparsed, as one argument in the given charset.
                    buffer.writeBulkString(it.attributes.toByteArray(charset))
                }
                is VAddOption.M -> {
                    buffer.writeBulkString(RedisToken.M)
                    buffer.writeLongArg(it.numLinks, charset)
                }
            }
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "VADD")
    }

    fun encodeWithSlot(
        charset: Charset,
        key: String,
        input: VAddInput,
        element: String,
        vararg options: VAddOption,
    ): CommandRequest {
        // There is one key, so the slot check starts from null; the raw value is then reduced
        // modulo 16384.
        val slot = validateSlot(null, CRC16.lookup(key.toByteArray(charset)))
        return encode(charset, key, input, element, *options).withSlot(slot % 16384)
    }

    /**
     * True when the element was added, false when it existed and was updated: `:1`/`:0` in RESP2,
     * `#t`/`#f` in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            // Any integer other than 1 maps to false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER, BOOLEAN] but got $code", input.tryInferCause(code))
        }
    }
}
