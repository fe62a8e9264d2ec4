package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.BooleanDecoder
import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for `CF.ADD` command.
 *
 * Adds an item to a cuckoo filter.
 */
public object CfAddCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$6" is the byte length of
     * "CF.ADD". Adding an argument to encode means raising the "*3" count to match.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nCF.ADD\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.ADD` command into the [buffer] using the specified [charset].
     *
     * Adds an item to a cuckoo filter.
     *
     * @param key the key name of the cuckoo filter
     * @param item the item to add
     * @return the [CommandRequest] encoded
     */
    public fun encode(
        charset: Charset,
        key: String,
        item: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Key must come before item because the server reads arguments by position. Both are
        // turned into bytes with the caller's charset.
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        // Marked WRITE because the command changes the filter.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CF.ADD")
    }

    /**
     * Encodes [CommandRequest] for `CF.ADD` command into the [buffer] using the specified [charset].
     * Specialized for usage with ClusterMode
     */
    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        item: String,
    ): CommandRequest = encode(charset, key, item).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes RESP3 response from the [input] source using the specified [charset].
     *
     * Adds an item to a cuckoo filter.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.INTEGER)

        return when (code) {
            // Only an integer reply of exactly 1 maps to true. Zero and every other integer give
            // false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L

            // A RESP3 boolean reply is passed through as is. Any other reply type throws, with a
            // cause inferred from the remaining input.
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)

            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER, BOOLEAN] but got $code",
                    cause = input.tryInferCause(code),
                )
        }
    }
}
