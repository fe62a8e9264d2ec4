/*
 * Builds the CF.LOADCHUNK request and checks that the reply is a simple string. The command always
 * carries exactly four parts (name, key, iterator, data), so the array header is built into
 * COMMAND_HEADER and encode writes the rest straight after it. encodeWithSlot adds the key's
 * cluster slot, and decode returns the decoded text.
 */
package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

public object CfLoadChunkCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

        /**
         * Starts with *4 because this command never varies in length; adding an argument to encode
         * means changing this count too.
         */
        private val COMMAND_HEADER: ByteArray = "*4\r\n\$12\r\nCF.LOADCHUNK\r\n".encodeToByteArray()

    public fun encode(
        charset: Charset,
        key: String,
        iterator: Long,
        data: String
    ): CommandRequest {
        return Buffer().apply {
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(iterator, charset)
            writeBulkString(data.toByteArray(charset))
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CF.LOADCHUNK") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        iterator: Long,
        data: String
    ): CommandRequest = encode(charset, key, iterator, data).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Reads the reply's type code first. A simple string is decoded and returned, and any other
     * code throws UnexpectedResponseType carrying whatever cause tryInferCause derives from the
     * input.
     */
    public fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when(code) {
            RespCode.SIMPLE_STRING -> {
                SimpleStringDecoder.decode(input = input, charset = charset, code = code)
            }
            else -> throw UnexpectedResponseType(
                    "Expected [SIMPLE_STRING] but got $code",
                    input.tryInferCause(code)
                )
        }
    }
}
