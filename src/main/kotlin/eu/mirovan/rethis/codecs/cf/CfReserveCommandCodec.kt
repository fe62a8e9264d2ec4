/*
 * Builds the CF.RESERVE request and expects a simple-string reply. encode counts its arguments,
 * then writes the array header, name, key and capacity. After those it writes each of the three
 * optional settings that is non-null, as a token followed by its number. The request is marked as
 * a non-blocking write. encodeWithSlot adds the key's cluster slot, and decode rejects any reply
 * type other than a simple string.
 */
package eu.mirovan.rethis.codecs.cf

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

public object CfReserveCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

        private val COMMAND_HEADER: ByteArray = "\$10\r\nCF.RESERVE\r\n".encodeToByteArray()

    public fun encode(
        charset: Charset,
        key: String,
        capacity: Long,
        bucketsize: Long?,
        maxiterations: Long?,
        expansion: Long?
    ): CommandRequest {
        // Starts at three for the name, key and mandatory capacity, then adds two per present
        // option; bucketsize 4 and expansion 2 with no maxiterations give 3 + 2 + 2 = 7.
        var argCount = 0
        argCount += 1
        argCount += 1
        argCount += 1
        if(bucketsize != null) {
            argCount += 1
            argCount += 1
        }
        if(maxiterations != null) {
            argCount += 1
            argCount += 1
        }
        if(expansion != null) {
            argCount += 1
            argCount += 1
        }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeLongArg(capacity, charset)
            // Options are always written in the order BUCKETSIZE, MAXITERATIONS, EXPANSION,
            // whatever the caller passes, and each token comes before its value.
            if(bucketsize != null) {
                writeBulkString(RedisToken.BUCKETSIZE)
                writeLongArg(bucketsize, charset)
            }
            if(maxiterations != null) {
                writeBulkString(RedisToken.MAXITERATIONS)
                writeLongArg(maxiterations, charset)
            }
            if(expansion != null) {
                writeBulkString(RedisToken.EXPANSION)
                writeLongArg(expansion, charset)
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CF.RESERVE") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        capacity: Long,
        bucketsize: Long?,
        maxiterations: Long?,
        expansion: Long?
    ): CommandRequest = encode(charset, key, capacity, bucketsize, maxiterations, expansion).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    public fun decode(input: Buffer, charset: Charset): String {
        // Any code other than a simple string ends in UnexpectedResponseType, with a cause
        // inferred from the remaining input.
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
