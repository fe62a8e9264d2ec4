package eu.mirovan.rethis.codecs.tdigest

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

/**
 * Static encoder and decoder for the TDIGEST.MERGE command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestMergeCommandCodec {
    // Bulk string holding the command name; the array header is written separately.
    private val COMMAND_HEADER = "\$13\r\nTDIGEST.MERGE\r\n"
        .encodeToByteArray()

    /**
     * Passed to CommandRequest as its third argument.
     */
    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.MERGE command into a [Buffer].
     *
     * @param charset [Charset] to be used for string conversion.
     * @param destinationKey Key for the t-digest to merge the sketches into.
     * @param sourceKey Keys of the sketches to merge from. **Multiple elements.**
     *
     * @param compression Value for the COMPRESSION argument. *Optional*
     * @param override Whether to add the OVERRIDE token. *Optional*
     *
     * @return [CommandRequest] ready for dispatching to the Redis.
     */
    fun encode(
        charset: Charset,
        destinationKey: String,
        vararg sourceKey: String,
        compression: Long?,
        override: Boolean?,
    ): CommandRequest {
        // Counts the name, destination key, numkeys, one element per source key, two for
        // COMPRESSION and one for OVERRIDE. With two sources, compression 100 and override true:
        // 1+1+1+2+2+1 = 8.
        var argCount = 1
        argCount++
        // the number of source keys is sent as its own argument
        argCount++
        sourceKey.forEach {
            // Each source key is one bulk string.
            argCount++
        }
        compression?.let {
            argCount++
            argCount++
        }
        override?.let {
            // OVERRIDE is a bare token. It is counted only when true; false and null both leave it
            // out.
            if (it) argCount++
        }

        val buffer = Buffer()
        // The count must match exactly the bulk strings written below.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(destinationKey.toByteArray(charset))
        // numkeys is sent as decimal text. With no source keys it sends 0 and nothing follows it.
        buffer.writeBulkString(sourceKey.size.toString().toByteArray(charset))
        sourceKey.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }
        compression?.let {
            buffer.writeBulkString(RedisToken.COMPRESSION)
            buffer.writeLongArg(it, charset)
        }
        override?.let {
            // Written only when true, matching the count above.
            if (it) buffer.writeBulkString(RedisToken.OVERRIDE)
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "TDIGEST.MERGE")
    }

    /**
     * compression and override follow the vararg, so Kotlin lets them be passed only by name.
     * Otherwise the spread would absorb them.
     */
    fun encodeWithSlot(
        charset: Charset,
        destinationKey: String,
        vararg sourceKey: String,
        compression: Long?,
        override: Boolean?,
    ): CommandRequest {
        val slot = sourceKey.fold(CRC16.lookup(destinationKey.toByteArray(charset))) { s, key -> s.validateSlot(CRC16.lookup(key.toByteArray(charset))) }
        return encode(charset, destinationKey, *sourceKey, compression = compression, override = override).withSlot(slot % 16384)
    }

    /**
     * Decodes the response buffer of the TDIGEST.MERGE command according to the RESP (Redis Serialization Protocol).
     *
     * @param input The input [Buffer] containing the response data.
     * @param charset The [Charset] used to decode the response data (e.g., UTF-8, ISO-8859-1).
     * @return A [String] object
     * @throws UnexpectedResponseType If the response is not a simple string.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): String {
    	val code = input.parseCode(RespCode.SIMPLE_STRING)
    	return when (code) {
    		RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
    		else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code",
                input.tryInferCause(code))
    	}
    }
}
