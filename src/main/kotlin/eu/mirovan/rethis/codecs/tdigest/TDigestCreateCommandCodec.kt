package eu.mirovan.rethis.codecs.tdigest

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

import java.nio.charset.Charset

import kotlinx.io.Buffer

/**
 * Static encoder and decoder for the TDIGEST.CREATE command.
 *
 * Provides methods to encode command arguments into a protocol buffer and decode the resulting buffer into a response object.
 */
object TDigestCreateCommandCodec {
    // Bulk string holding the command name; the array header is written separately.
    private val COMMAND_HEADER = "\$14\r\nTDIGEST.CREATE\r\n"
        .encodeToByteArray()

    /**
     * Passed to CommandRequest as its third argument; every codec in this package passes false
     * here.
     */
    private const val BLOCKING_STATUS = false

    /**
     * Encodes arguments of the TDIGEST.CREATE command into a [Buffer].
     *
     * @param charset [Charset] to be used for string conversion.
     * @param key Destination key for the resulting t-digest sketch.
     *
     * @param compression Value for the COMPRESSION argument. *Optional*
     *
     *
     * @return [CommandRequest] ready for dispatching to the Redis.
     */
    fun encode(
        charset: Charset,
        key: String,
        compression: Long?,
    ): CommandRequest {
        // One element for the command name, and the next increment counts the key. With
        // compression 200 the array holds 4 elements: name, key, COMPRESSION, 200.
        var argCount = 1
        argCount++
        compression?.let {
            // Two elements: the COMPRESSION token and its value.
            argCount++
            argCount++
        }

        val buffer = Buffer()
        // The header count must equal the number of bulk strings written below. Otherwise the
        // server reads a wrong argument list.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(key.toByteArray(charset))
        compression?.let {
            buffer.writeBulkString(RedisToken.COMPRESSION)
            buffer.writeLongArg(it, charset)
        }
        // WRITE because the command creates a key.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "TDIGEST.CREATE")
    }

    /**
     * The call goes to encode with the same arguments, and the request takes the key's slot.
     */
    fun encodeWithSlot(
        charset: Charset,
        key: String,
        compression: Long?,
    ): CommandRequest = encode(charset, key, compression).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    /**
     * Decodes the response buffer of the TDIGEST.CREATE command according to the RESP (Redis Serialization Protocol).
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
    	// Any code other than SIMPLE_STRING ends in UnexpectedResponseType below.
    	val code = input.parseCode(RespCode.SIMPLE_STRING)
    	return when (code) {
    		RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
    		else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code",
                input.tryInferCause(code))
    	}
    }
}
