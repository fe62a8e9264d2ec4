package eu.mirovan.rethis.codecs.cf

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
 * Codec for `CF.COUNT` command.
 *
 * Returns the number of times an item may be in the filter.
 */
public object CfCountCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$8" is the byte length of
     * "CF.COUNT". The count must track any change to the arguments.
     */
    private val COMMAND_HEADER = "*3\r\n$8\r\nCF.COUNT\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.COUNT` command into the [buffer] using the specified [charset].
     *
     * Returns the number of times an item may be in the filter.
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
        // Key first, then item; the server reads them by position.
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        // READ, unlike CF.ADD and CF.DEL, because it only inspects the filter.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CF.COUNT")
    }

    /**
     * Encodes [CommandRequest] for `CF.COUNT` command into the [buffer] using the specified [charset].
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
     * Returns the number of times an item may be in the filter.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): Long {
        // The reply is returned as a raw Long count, not compared to 1.
        val code = parseCode(input, RespCode.INTEGER)

        return when (code) {
            // There is no boolean branch here. A RESP3 boolean reply throws UnexpectedResponseType
            // instead of being converted to a number.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)

            else ->
                throw UnexpectedResponseType("Expected [INTEGER] but got $code", cause = input.tryInferCause(code))
        }
    }
}
