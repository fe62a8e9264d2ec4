/*
 * Builds the RESP request for TDIGEST.BYREVRANK as a read operation and returns the reply through
 * RTypeDecoder without checking its type. encode first counts the command name, the key and every
 * reverse rank. It then writes the array header from that count, followed by the name, the key and
 * the ranks as bulk strings. encodeWithSlot adds a slot from the key's CRC16 lookup.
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

public object TDigestByRevRankCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        key: String,
        vararg reverseRank: Double,
    ): CommandRequest {
        // Each reverse rank adds one element after the name and key; for example, two ranks give
        // 4.
        var argCount = 1
        argCount++
        reverseRank.forEach { argCount++ }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            reverseRank.forEach {
                // Doubles use their default text form, so large values such as 1e10 are written as
                // "1.0E10".
                writeBulkString(it.toString().toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.BYREVRANK") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg reverseRank: Double,
    ): CommandRequest {
        // The request from encode, with the slot of the key.
        return encode(charset, key, *reverseRank).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * The 17 is the byte length of TDIGEST.BYREVRANK, which is pure ASCII.
     */
    private val COMMAND_HEADER: ByteArray = "\$17\r\nTDIGEST.BYREVRANK\r\n".encodeToByteArray()
}
