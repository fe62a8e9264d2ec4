/*
 * Builds the RESP request for TS.CREATE and parses its reply. It works the same way as the
 * TS.ALTER codec, but also has an encoding option written between retention and chunk size. encode
 * counts elements in a run block and then writes the array header and arguments in that same
 * order. The counting and writing passes have to agree exactly. encodeWithSlot adds the cluster
 * slot of the key, and decode returns the simple-string reply or throws.
 */
package eu.mirovan.rethis.codecs.timeseries

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.timeseries.TsDuplicatePolicy
import eu.mirovan.rethis.shared.request.timeseries.TsEncoding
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
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Holds no mutable state beyond the two private constants declared after decode.
 */
object TsCreateCommandCodec {

    /**
     * Each nullable option is written only when non-null, as a flag token followed by its value;
     * labels may be empty, in which case nothing label-related is emitted.
     */
    fun encode(charset: Charset, key: String, retention: Long?, encoding: TsEncoding?, chunkSize: Long?, duplicatePolicy: TsDuplicatePolicy?, vararg labels: TsLabel): CommandRequest {
        // Example: key, COMPRESSED encoding, duplicate policy LAST and one label count as 1 + 1 +
        // 2 + 2 + 1 + 2 = 9 elements.
        val totalArgs = run {
            var count = 1 // command name
            count++ // main arg
            if (retention != null) {
                count++ // command flag
                count++ // value
            }
            if (encoding != null) {
                // Both encoding variants add one token, so the branches only mirror the write
                // pass; a new TsEncoding variant needs a branch in both whens.
                count++ // command flag
                when (encoding) {
                    is TsEncoding.Uncompressed -> {
                        count++ // token string
                    }
                    is TsEncoding.Compressed -> {
                        count++ // token string
                    }
                }
            }
            if (chunkSize != null) {
                count++ // command flag
                count++ // value
            }
            if (duplicatePolicy != null) {
                // Each duplicate-policy variant counts one token after the flag, for two elements
                // in total.
                count++ // command flag
                when (duplicatePolicy) {
                    is TsDuplicatePolicy.Block -> {
                        count++ // token string
                    }
                    is TsDuplicatePolicy.First -> {
                        count++ // token string
                    }
                    is TsDuplicatePolicy.Last -> {
                        count++ // token string
                    }
                    is TsDuplicatePolicy.Min -> {
                        count++ // token string
                    }
                    is TsDuplicatePolicy.Max -> {
                        count++ // token string
                    }
                    is TsDuplicatePolicy.Sum -> {
                        count++ // token string
                    }
                }
            }
            // The LABELS flag appears once before all pairs, never once per label.
            if (labels.isNotEmpty()) {
                count++ // command flag
            }
            // Each label counts two elements, its key and its value, with no separator element
            // between pairs.
            labels.forEach {
                count++ // label key
                count++ // label value
            }
            count
        }
        val buffer = Buffer().apply {
            // The header count comes from the run block above; writing more or fewer elements than
            // it states corrupts the framing of the request.
            writeArrayHeader(totalArgs)
            // The command name bulk string is prebuilt once rather than encoded on every call.
            write(COMMAND_HEADER)
            // The key is encoded with the caller's charset, and encodeWithSlot hashes the same
            // bytes.
            writeBulkString(key.toByteArray(charset))
            if (retention != null) {
                writeBulkString(RedisToken.RETENTION)
                writeLongArg(retention, charset)
            }
            // Written after retention and before chunk size; this is the same position the
            // counting pass uses.
            if (encoding != null) {
                writeBulkString(RedisToken.ENCODING)
                when (encoding) {
                    is TsEncoding.Uncompressed -> {
                        writeBulkString(RedisToken.UNCOMPRESSED)
                    }
                    is TsEncoding.Compressed -> {
                        writeBulkString(RedisToken.COMPRESSED)
                    }
                }
            }
            if (chunkSize != null) {
                writeBulkString(RedisToken.CHUNK_SIZE)
                writeLongArg(chunkSize, charset)
            }
            if (duplicatePolicy != null) {
                writeBulkString(RedisToken.DUPLICATE_POLICY)
                // The exhaustive when maps each policy variant to its RedisToken, so an unmapped
                // variant fails to compile instead of writing nothing.
                when (duplicatePolicy) {
                    is TsDuplicatePolicy.Block -> {
                        writeBulkString(RedisToken.BLOCK)
                    }
                    is TsDuplicatePolicy.First -> {
                        writeBulkString(RedisToken.FIRST)
                    }
                    is TsDuplicatePolicy.Last -> {
                        writeBulkString(RedisToken.LAST)
                    }
                    is TsDuplicatePolicy.Min -> {
                        writeBulkString(RedisToken.MIN)
                    }
                    is TsDuplicatePolicy.Max -> {
                        writeBulkString(RedisToken.MAX)
                    }
                    is TsDuplicatePolicy.Sum -> {
                        writeBulkString(RedisToken.SUM)
                    }
                }
            }
            // The LABELS flag is skipped when no labels are given, so a call without labels sends
            // only the options that are set.
            if (labels.isNotEmpty()) {
                writeBulkString(RedisToken.LABELS)
            }
            labels.forEach { arg ->
                writeBulkString(arg.label.toByteArray(charset))
                writeBulkString(arg.value.toByteArray(charset))
            }
        }
        // The request is flagged as a write operation, and TS.CREATE is passed as the command
        // name.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "TS.CREATE")
    }

    /**
     * Delegates to encode; the request takes the key's slot.
     */
    fun encodeWithSlot(charset: Charset, key: String, retention: Long?, encoding: TsEncoding?, chunkSize: Long?, duplicatePolicy: TsDuplicatePolicy?, vararg labels: TsLabel): CommandRequest = encode(charset, key, retention, encoding, chunkSize, duplicatePolicy, *labels).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Only a SIMPLE_STRING type code reaches SimpleStringDecoder; every other code throws
     * UnexpectedResponseType, which reports the received code and a cause taken from the input.
     */
    fun decode(input: Buffer, charset: Charset): String {
        val code = parseCode(input, RespCode.SIMPLE_STRING)
        when (code) {
            RespCode.SIMPLE_STRING -> return SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
    /**
     * The 9 after $ is the byte length of TS.CREATE in this RESP bulk string; the length must be
     * changed together with the name.
     */
    private val COMMAND_HEADER: ByteArray = "\$9\r\nTS.CREATE\r\n".encodeToByteArray()
    /**
     * Supplied to CommandRequest as its blocking flag, which is false here.
     */
    private const val BLOCKING_STATUS = false
}
