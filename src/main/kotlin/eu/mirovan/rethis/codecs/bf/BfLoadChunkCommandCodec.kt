/*
 * Encodes BF.LOADCHUNK with a key, a numeric iterator and a data string, and decodes its
 * simple-string reply. The argument count is fixed at four, so the header already carries the
 * array prefix and no counting pass is needed. encodeWithSlot adds the slot computed from the key.
 */
package eu.mirovan.rethis.codecs.bf

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode.SIMPLE_STRING
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object BfLoadChunkCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, key: String, iterator: Long, data: String): CommandRequest {
        val buffer = Buffer()

        // Command header with argument count (4 total)
        buffer.write(COMMAND_HEADER)

        // Key
        buffer.writeBulkString(key.toByteArray(charset))

        // Iterator
        buffer.writeLongArg(iterator, charset)

        // Data
        buffer.writeBulkString(data.toByteArray(charset))

        return CommandRequest(
            buffer, RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "BF.LOADCHUNK"
        )
    }
    /**
     * The slot is the CRC16 of the key bytes in the given charset, taken modulo 16384, the number
     * of cluster hash slots.
     */
    fun encodeWithSlot(charset: Charset, key: String, iterator: Long, data: String) = encode(charset, key, iterator, data).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Only a simple-string reply is accepted; any other type code raises UnexpectedResponseType,
     * with a cause that tryInferCause builds from the input and the code.
     */
    fun decode(input: Buffer, charset: Charset): String = run {
        val code = parseCode(input, SIMPLE_STRING)
        when (code) {
            SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }

    private val COMMAND_HEADER = "*4\r\n\$12\r\nBF.LOADCHUNK\r\n".encodeToByteArray()
}
