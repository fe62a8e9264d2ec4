/*
 * Builds the RESP request for SENTINEL IS-MASTER-DOWN-BY-ADDR from an address, an epoch and a run
 * id, and decodes the reply without fixing its shape. encode writes a fixed header, then the four
 * arguments in the order ip, port, current epoch, run id. encodeWithSlot returns that same
 * request. decode passes the whole buffer to RTypeDecoder, so the reply's type is not checked here
 * and comes back as an RType.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object SentinelIsMasterDownByAddrCommandCodec {
    fun encode(
        charset: Charset,
        ip: String,
        port: Long,
        currentEpoch: Long,
        runid: String
    ): CommandRequest {
        val buffer = Buffer()

        buffer.write(
            COMMAND_HEADER
        )
        writeBulkString(
            buffer,
            ip.toByteArray(charset)
        )
        writeLongArg(
            buffer,
            port,
            charset
        )
        writeLongArg(
            buffer,
            currentEpoch,
            charset
        )
        writeBulkString(
            buffer,
            runid.toByteArray(charset)
        )

        return CommandRequest(
            buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "SENTINEL IS-MASTER-DOWN-BY-ADDR"
        )
    }

    fun encodeWithSlot(
        charset: Charset,
        ip: String,
        port: Long,
        currentEpoch: Long,
        runid: String
    ): CommandRequest {

        return encode(charset, ip, port, currentEpoch, runid)

    }

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    /**
     * "*6" counts the two words here plus the four arguments that encode appends. 8 and 22 are the
     * byte lengths of SENTINEL and IS-MASTER-DOWN-BY-ADDR.
     */
    private val COMMAND_HEADER =
        "*6\r\n$8\r\nSENTINEL\r\n$22\r\nIS-MASTER-DOWN-BY-ADDR\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false
}
