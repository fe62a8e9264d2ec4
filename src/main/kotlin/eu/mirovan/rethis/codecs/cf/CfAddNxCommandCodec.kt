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
 * Codec for `CF.ADDNX` command.
 *
 * Adds an item to a cuckoo filter if the item did not exist previously.
 */
public object CfAddNxCommandCodec {
    /**
     * RESP array of exactly 3 bulk strings: command name, key, item. "$8" is the byte length of
     * "CF.ADDNX" and must change with the name.
     */
    private val COMMAND_HEADER = "*3\r\n$8\r\nCF.ADDNX\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.ADDNX` command into the [buffer] using the specified [charset].
     *
     * Adds an item to a cuckoo filter if the item did not exist previously.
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
        // Argument order is positional: key, then item, both encoded with the caller's charset.
        buffer.writeBulkString(key.toByteArray(charset))
        buffer.writeBulkString(item.toByteArray(charset))

        // Classed as WRITE like CF.ADD, even when the item is already present and nothing is
        // added.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CF.ADDNX")
    }

    /**
     * Encodes [CommandRequest] for `CF.ADDNX` command into the [buffer] using the specified [charset].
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
     * Adds an item to a cuckoo filter if the item did not exist previously.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): Boolean {
        val code = parseCode(input, RespCode.INTEGER)

        return when (code) {
            // Strict comparison: only an integer reply of 1 is true. Every other integer,
            // including 0, becomes false, so those replies cannot be told apart.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code) == 1L

            // A RESP3 server may answer with a native boolean; this branch accepts that reply
            // shape too.
            RespCode.BOOLEAN -> BooleanDecoder.decode(input, charset, code)

            else ->
                throw UnexpectedResponseType(
                    "Expected [INTEGER, BOOLEAN] but got $code",
                    cause = input.tryInferCause(code),
                )
        }
    }
}
