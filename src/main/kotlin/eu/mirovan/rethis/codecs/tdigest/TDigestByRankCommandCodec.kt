/*
 * Builds the RESP request for TDIGEST.BYRANK as a read operation and passes the reply to the
 * generic RTypeDecoder. encode counts the name, the key and each rank, writes the array header
 * from that count, and then writes every part as a bulk string. encodeWithSlot attaches the key's
 * CRC16 lookup modulo 16384 as the slot.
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

public object TDigestByRankCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        key: String,
        vararg rank: Double,
    ): CommandRequest {
        // Three ranks give 1 + 1 + 3 = 5 elements.
        var argCount = 1
        argCount++
        rank.forEach { argCount++ }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            rank.forEach {
                // Ranks are sent as Double.toString text, so a rank of 3.0 goes out as "3.0".
                writeBulkString(it.toString().toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "TDIGEST.BYRANK") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg rank: Double,
    ): CommandRequest {
        return encode(charset, key, *rank).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): RType {
        // No reply type is checked here; RTypeDecoder decides how the reply is parsed.
        return RTypeDecoder.decode(input, charset)
    }

    private val COMMAND_HEADER: ByteArray = "\$14\r\nTDIGEST.BYRANK\r\n".encodeToByteArray()
}
