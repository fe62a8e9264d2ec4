/*
 * Builds the fixed RESP request for CLIENT TRACKINGINFO as a read operation and hands the reply to
 * the general RTypeDecoder, so callers receive whatever reply type the server sends.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object ClientTrackingInfoCommandCodec {
    /**
     * Prebuilt RESP array of two bulk strings; the $6 and $12 prefixes are the byte lengths of
     * CLIENT and TRACKINGINFO.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nCLIENT\r\n\$12\r\nTRACKINGINFO\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLIENT TRACKINGINFO")
    }

    /**
     * The command names no key, so there is no slot to compute and it simply reuses encode.
     */
    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    public fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
