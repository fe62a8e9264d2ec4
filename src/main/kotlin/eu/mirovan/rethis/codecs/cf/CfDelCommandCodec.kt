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
 * Codec for `CF.DEL` command.
 *
 * Deletes an item once from the filter.
 */
public object CfDelCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$6" is the byte length of
     * "CF.DEL". Adding an argument needs the "*3" count raised.
     */
    private val COMMAND_HEADER = "*3\r\n$6\r\nCF.DEL\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.DEL` command into the [buffer] using the specified [charset].
     *
     * Deletes an item once from the filter.
     *
     * @param key the key name of the cuckoo filter
     * @param item the item to delete
     * @return the [CommandRequest] encoded
     */
    public fun encode(
        charset: Charset,
        key: String,
        item: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // Key then item, by position, both encoded with the caller's charset.
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        // WRITE, because a deletion changes the filter.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CF.DEL")
    }

    /**
     * Encodes [CommandRequest] for `CF.DEL` command into the [buffer] using the specified [charset].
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
     * Deletes an item once from the filter.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.INTEGER)

        return when (code) {
            // Only an integer reply of exactly 1 counts as a successful delete. Zero or any other
            // integer yields false.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L

            // A native RESP3 boolean reply is passed through. Other reply types throw, with the
            // cause inferred from the input.
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)

            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER, BOOLEAN] but got $code",
                    cause = input.tryInferCause(code),
                )
        }
    }
}
