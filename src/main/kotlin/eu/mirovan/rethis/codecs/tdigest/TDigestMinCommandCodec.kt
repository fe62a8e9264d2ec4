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
 * Static encoder and decoder for the TDIGEST.MIN command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestMinCommandCodec {
    // Array header and command name; the argument count is fixed.
    private val COMMAND_HEADER = "*2\r\n\$11\r\nTDIGEST.MIN\r\n"
        .encodeToByteArray()

    /**
     * Passed to CommandRequest as its third argument.
     */
    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.MIN command into a [Buffer].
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
        // The header already fixes the array count at 2. Adding an argument means changing it.
        buffer.write(COMMAND_HEADER)
        // The bulk length is the byte count in the given charset.
        buffer.writeBulkString(key.toByteArray(charset))
        // READ because the sketch is only queried.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.MIN")
    }

    /**
     * The request from encode, with the slot of the key.
     */
    fun encodeWithSlot(
        charset: Charset,
        key: String,
    ): CommandRequest = encode(charset, key).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes the response buffer of the TDIGEST.MIN command according to the RESP (Redis Serialization Protocol).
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
