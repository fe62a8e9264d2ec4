/*
 * Encodes the argument-free MEMORY DOCTOR command and decodes its text report. encode writes one
 * prebuilt frame and returns a non-blocking READ request; decode accepts either string reply type
 * and throws for anything else.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object MemoryDoctorCommandCodec {
    /**
     * Whole RESP frame, array prefix included, because the command takes no arguments.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nMEMORY\r\n\$6\r\nDOCTOR\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    /**
     * The charset is not used, because the frame is fixed bytes.
     */
    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "MEMORY DOCTOR")
    }
    /**
     * Delegates to encode; no slot is attached.
     */
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * The report, a bulk string in RESP2 and a verbatim string in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): String = when (val rsCode = input.parseCode(RespCode.BULK)) {
        // Both codes are handed to BulkStringDecoder along with the code read, giving one String
        // for either protocol.
        RespCode.BULK, RespCode.VERBATIM -> BulkStringDecoder.decode(input, charset, rsCode)
        else -> throw UnexpectedResponseType("Expected [BULK, VERBATIM] but got $rsCode", input.tryInferCause(rsCode))
    }
}
