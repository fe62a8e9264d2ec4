/*
 * Builds TS.INCRBY with optional TIMESTAMP, RETENTION, UNCOMPRESSED, CHUNK_SIZE and LABELS
 * arguments, and decodes its integer reply. encode first counts the arguments using the same
 * conditions it later uses to write them, so the array header matches what follows. Changing one
 * branch without the other corrupts the request. encodeWithSlot tags the request with the key's
 * CRC16 slot modulo 16384, and decode accepts only an INTEGER reply.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.request.timeseries.TsLabel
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

internal object TsIncrByCommandCodec {
    fun encode(charset: Charset, key: String, value: Double, timestamp: String?, retention: Long?, uncompressed: Boolean?, chunkSize: Long?, vararg labels: TsLabel): CommandRequest {
        // Example: a key, a value, a timestamp and two labels give 1 + 1 + 1 + 2 + 1 + 4 = 10
        // arguments.
        var argCount = 0
        // command name
        argCount++
        // key
        argCount++
        // value
        argCount++
        // flags
        if (timestamp != null) argCount += 2
        if (retention != null) argCount += 2
        // UNCOMPRESSED is a bare flag. false and null both leave it out, so only true counts one
        // argument.
        if (uncompressed != null) {
            if(uncompressed == true) argCount++
        }
        if (chunkSize != null) argCount += 2
        // The LABELS token is counted once, and only when there is at least one label. Each label
        // then adds its name and its value.
        if (labels.isNotEmpty()) argCount += 1
        argCount += labels.size * 2
        val buffer = Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            // The Double is sent as its Kotlin toString text, so 1.5 becomes "1.5".
            writeBulkString(value.toString().toByteArray(charset))
            if (timestamp != null) {
                writeBulkString(RedisToken.TIMESTAMP)
                // The timestamp is written as given, with no check of its format.
                writeBulkString(timestamp.toByteArray(charset))
            }
            if (retention != null) {
                writeBulkString(RedisToken.RETENTION)
                writeLongArg(retention, charset)
            }
            if (uncompressed != null) {
                if (uncompressed == true) writeBulkString(RedisToken.UNCOMPRESSED)
            }
            if (chunkSize != null) {
                writeBulkString(RedisToken.CHUNK_SIZE)
                writeLongArg(chunkSize, charset)
            }
            // The write order mirrors the counting above, and the labels come last, after the
            // LABELS token.
            if (labels.isNotEmpty()) writeBulkString(RedisToken.LABELS)
            labels.forEach {
                writeBulkString(it.label.toByteArray(charset))
                writeBulkString(it.value.toByteArray(charset))
            }
        }
        return CommandRequest(data = buffer, command = "TS.INCRBY", isBlocking = BLOCKING_STATUS, operation = RedisOperation.WRITE)
    }

    /**
     * Delegates to encode, spreading labels back into the vararg; the request takes the key's slot.
     */
    fun encodeWithSlot(charset: Charset, key: String, value: Double, timestamp: String?, retention: Long?, uncompressed: Boolean?, chunkSize: Long?, vararg labels: TsLabel) = encode(charset, key, value, timestamp, retention, uncompressed, chunkSize, *labels).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): Long {
        val code = input.parseCode(RespCode.INTEGER)
        // A reply of any other type, including an error reply, is thrown as
        // UnexpectedResponseType.
        when (code) {
            RespCode.INTEGER -> return IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }

    private val BLOCKING_STATUS = false
    private val COMMAND_HEADER = "$9\r\nTS.INCRBY\r\n".encodeToByteArray()
}
