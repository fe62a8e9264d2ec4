/*
 * Builds the RESP request for TDIGEST.CDF as a read operation, with each queried value sent as a
 * bulk string after the key. encode derives the array header from the argument count before
 * writing the name, the key and the values. encodeWithSlot adds the key's CRC16 lookup modulo
 * 16384 as the slot. decode defers entirely to RTypeDecoder.
 */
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

public object TDigestCdfCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        key: String,
        vararg value: Double,
    ): CommandRequest {
        // One element for the name, one for the key and one per value; a single value gives 3.
        var argCount = 1
        argCount++
        value.forEach { argCount++ }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            value.forEach {
                // Each Double is written in its toString form, for example "0.25".
                writeBulkString(it.toString().toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.CDF") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg value: Double,
    ): CommandRequest {
        return encode(charset, key, *value).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * The 11 is the byte length of TDIGEST.CDF; the array header comes from encode.
     */
    private val COMMAND_HEADER: ByteArray = "\$11\r\nTDIGEST.CDF\r\n".encodeToByteArray()
}
