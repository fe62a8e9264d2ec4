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
 * Static encoder and decoder for the TDIGEST.QUANTILE command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestQuantileCommandCodec {
    // Bulk string holding the command name; the array header is written separately.
    private val COMMAND_HEADER = "\$16\r\nTDIGEST.QUANTILE\r\n"
        .encodeToByteArray()

    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.QUANTILE command into a [Buffer].
     *
     * @param charset [Charset] to be used for string conversion.
     * @param key Key for the t-digest.
     * @param quantile Fraction of quantile, between 0 and 1. **Multiple elements.**
     *
     *
     * @return [CommandRequest] ready for dispatching to the Redis.
     */
    fun encode(
        charset: Charset,
        key: String,
        vararg quantile: Double,
    ): CommandRequest {
        // One element for the name, one for the key and one per quantile. For quantiles 0.5 and
        // 0.99 the count is 4. With none, only name and key are sent (count 2).
        var argCount = 1
        argCount++
        quantile.forEach {
            argCount++
        }

        val buffer = Buffer()
        // The count must equal the bulk strings written below.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        quantile.forEach {
            // Written with Kotlin's Double.toString: 0.5 becomes "0.5" and 0.0001 becomes
            // "1.0E-4". The 0 to 1 range is not checked here, so NaN or 2.0 is sent as written.
            buffer.writeBulkString(it.toString().toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.QUANTILE")
    }

    /**
     * The spread passes the same quantiles on to encode; the request takes the key's slot.
     */
    fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg quantile: Double,
    ): CommandRequest = encode(charset, key, *quantile).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes the response buffer of the TDIGEST.QUANTILE command according to the RESP (Redis Serialization Protocol).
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
