package eu.mirovan.rethis.codecs.tdigest

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

/**
 * Static encoder and decoder for the TDIGEST.RANK command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestRankCommandCodec {
    // Bulk string holding the command name; the array header is written separately.
    private val COMMAND_HEADER = "\$12\r\nTDIGEST.RANK\r\n"
        .encodeToByteArray()

    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.RANK command into a [Buffer].
     *
     * @param charset [Charset] to be used for string conversion.
     * @param key Key for the t-digest.
     * @param value Value to estimate the rank of. **Multiple elements.**
     *
     *
     * @return [CommandRequest] ready for dispatching to the Redis.
     */
    fun encode(
        charset: Charset,
        key: String,
        vararg value: Double,
    ): CommandRequest {
        // One element for the name, one for the key and one per value. For values 10.0 and 20.0
        // the count is 4. With none, the count is 2.
        var argCount = 1
        argCount++
        value.forEach {
            argCount++
        }

        val buffer = Buffer()
        // The header count must match the bulk strings that follow.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        value.forEach {
            // Uses Kotlin's Double.toString, so 1.0E10 is sent in exponent form. NaN and Infinity
            // are sent as "NaN" and "Infinity" without a check.
            buffer.writeBulkString(it.toString().toByteArray(charset))
        }
        // READ because ranks are only estimated, not stored.
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.RANK")
    }

    /**
     * The spread forwards the values unchanged; the request takes the key's slot.
     */
    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg value: Double,
    ): CommandRequest = encode(charset, key, *value).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes the response buffer of the TDIGEST.RANK command according to the RESP (Redis Serialization Protocol).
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
