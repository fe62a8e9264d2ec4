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
 * Codec for `CF.EXISTS` command.
 *
 * Checks whether an item exists in a cuckoo filter.
 */
public object CfExistsCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$9" is the byte length of
     * "CF.EXISTS". Both numbers must match if the command changes.
     */
    private val COMMAND_HEADER = "*3\r\n$9\r\nCF.EXISTS\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.EXISTS` command into the [buffer] using the specified [charset].
     *
     * Checks whether an item exists in a cuckoo filter.
     *
     * @param key the key name of the cuckoo filter
     * @param item the item to check
     * @return the [CommandRequest] encoded
     */
    public fun encode(
        charset: Charset,
        key: String,
        item: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Positional arguments: key, then item, encoded with the caller's charset.
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        // READ, because it only checks membership.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CF.EXISTS")
    }

    /**
     * Encodes [CommandRequest] for `CF.EXISTS` command into the [buffer] using the specified [charset].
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
     * Checks whether an item exists in a cuckoo filter.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.INTEGER)

        return when (code) {
            // Only an integer reply of 1 means present. Any other integer, including 0, maps to
            // false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L

            // A RESP3 boolean reply is used as is. Other reply types throw, with a cause taken
            // from the input.
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)

            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER, BOOLEAN] but got $code",
                    cause = input.tryInferCause(code),
                )
        }
    }
}
