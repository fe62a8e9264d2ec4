package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtSugLenCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Gets the size of an auto-completion dictionary
     *
     * @param key The suggestion dictionary key.
     */
    fun encode(charset: Charset, key: String): CommandRequest {
        val buffer = Buffer()
        // Pre-allocated command header with array size
        buffer.write(COMMAND_HEADER)
        // Required argument key (string)
        buffer.writeBulkString(key.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FT.SUGLEN")
    }

    /**
     * Gets the size of an auto-completion dictionary
     *
     * @param key The suggestion dictionary key.
     */
    fun encodeWithSlot(charset: Charset, key: String): CommandRequest =
        encode(charset, key).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Only an INTEGER reply is accepted. Any other type throws UnexpectedResponseType, with a
     * cause inferred from the remaining input.
     */
    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        return when (code) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(message = "Expected [INTEGER] but got ${code}", cause = tryInferCause(input, code))
        }
    }

    /**
     * The array size is fixed at 2, for the command name and the key. Adding an argument means
     * changing "*2" here.
     */
    private val COMMAND_HEADER = "*2\r\n\$9\r\nFT.SUGLEN\r\n".encodeToByteArray()
}
