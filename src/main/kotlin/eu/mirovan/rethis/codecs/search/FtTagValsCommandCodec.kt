package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtTagValsCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Returns the distinct tags indexed in a Tag field
     *
     * @param index Index name.
     * @param fieldName Tag field name.
     */
    fun encode(charset: Charset, index: String, fieldName: String): CommandRequest {
        val buffer = Buffer()
        // Pre-allocated command header with array size
        buffer.write(COMMAND_HEADER)
        // Required argument index (string)
        buffer.writeBulkString(index.toByteArray(charset))
        // Required argument fieldName (string)
        buffer.writeBulkString(fieldName.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FT.TAGVALS")
    }

    /**
     * Returns the distinct tags indexed in a Tag field
     *
     * @param index Index name.
     * @param fieldName Tag field name.
     */
    fun encodeWithSlot(charset: Charset, index: String, fieldName: String): CommandRequest =
        encode(charset, index, fieldName)

    /**
     * Only an ARRAY reply is accepted, and its elements are decoded as strings. Any other type
     * throws UnexpectedResponseType.
     */
    fun decode(input: Buffer, charset: Charset): List<String> {
        val code = input.parseCode(RespCode.ARRAY)
        return when (code) {
            RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(message = "Expected [ARRAY] but got ${code}", cause = tryInferCause(input, code))
        }
    }

    /**
     * "*3" counts the command name, index and field name. "$10" is the byte length of FT.TAGVALS.
     * Adding an argument requires updating the prefix.
     */
    private val COMMAND_HEADER = "*3\r\n\$10\r\nFT.TAGVALS\r\n".encodeToByteArray()
}
