package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for `CF.INFO` command.
 *
 * Returns information about a cuckoo filter.
 */
public object CfInfoCommandCodec {
    /**
     * Only 2 elements, command name and key, hence "*2". "$7" is the byte length of "CF.INFO".
     */
    private val COMMAND_HEADER = "*2\r\n$7\r\nCF.INFO\r\n".encodeToByteArray()

    /**
     * Indicates whether this command is blocking.
     */
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Encodes [CommandRequest] for `CF.INFO` command into the [buffer] using the specified [charset].
     *
     * Returns information about a cuckoo filter.
     *
     * @param key the key name of the cuckoo filter
     * @return the [CommandRequest] encoded
     */
    public fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))

        // READ, because it only returns filter details.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CF.INFO")
    }

    /**
     * Encodes [CommandRequest] for `CF.INFO` command into the [buffer] using the specified [charset].
     * Specialized for usage with ClusterMode
     */
    public fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest = encode(charset, key).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes RESP3 response from the [input] source using the specified [charset].
     *
     * Returns information about a cuckoo filter.
     *
     * @param input the response content to decode
     * @param charset the charset
     * @return the decoded response value
     */
    public fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
