package eu.mirovan.rethis.codecs.tdigest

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
 * Static encoder and decoder for the TDIGEST.INFO command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestInfoCommandCodec {
    // Array header and command name; the argument count is fixed.
    private val COMMAND_HEADER = "*2\r\n\$12\r\nTDIGEST.INFO\r\n"
        .encodeToByteArray()

    /**
     * Passed to CommandRequest as its third argument.
     */
    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.INFO command into a [Buffer].
     *
     * @param charset [Charset] to be used for string conversion.
     * @param key Key for the t-digest.
     *
     * @return [CommandRequest] ready for dispatching to the Redis.
     */
    fun encode(
        charset: Charset,
        key: String,
    ): CommandRequest {
        val buffer = Buffer()
        // The header already holds the array count of 2, so no separate array header is written.
        // Adding an argument means editing that count.
        buffer.write(COMMAND_HEADER)
        // The bulk string is sized by the encoded bytes, so a multibyte key in the chosen charset
        // changes the length.
        buffer.writeBulkString(key.toByteArray(charset))
        // READ because the command only inspects the sketch.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.INFO")
    }

    /**
     * The request from encode, with the slot of the key.
     */
    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest = encode(charset, key).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes the response buffer of the TDIGEST.INFO command according to the RESP (Redis Serialization Protocol).
     *
     * @param input The input [Buffer] containing the response data.
     * @param charset The [Charset] used to decode the response data (e.g., UTF-8, ISO-8859-1).
     * @return A [RType] object
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ) = RTypeDecoder.decode(input, charset)
}
