/*
 * Encodes SENTINEL CONFIG GET for one parameter name and turns the reply into a map of names to
 * values. encode writes the fixed four-element header, then the pattern, and returns a
 * non-blocking READ request. decode reads any reply through RTypeDecoder: null gives an empty map,
 * a map is copied entry by entry, and a flat array is paired with chunked(2), so [a, 1, b, 2]
 * becomes {a=1, b=2}. Every name and value is cast to RType.Str, and any other reply type throws
 * UnexpectedResponseType.
 */
package eu.mirovan.rethis.codecs.sentinel

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

object SentinelConfigGetCommandCodec {
    fun encode(charset: Charset, pattern: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        // The parameter name, which may be a glob pattern.
        buffer.writeBulkString(pattern.toByteArray(charset))
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "SENTINEL CONFIG GET")
    }

    /**
     * Delegates to encode; no slot is attached.
     */
    fun encodeWithSlot(charset: Charset, pattern: String): CommandRequest = encode(charset, pattern)

    /**
     * Names and values: a flat array in RESP2, a map in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): Map<String, String> =
        when (val reply = RTypeDecoder.decode(input, charset)) {
            is RType.Null -> emptyMap()
            is RType.Map -> reply.value.entries.associate { (name, value) -> (name as RType.Str).value to (value as RType.Str).value }
            is RType.Arr -> reply.value.chunked(2).associate { (name, value) -> (name as RType.Str).value to (value as RType.Str).value }
            else -> throw UnexpectedResponseType("Expected [ARRAY, MAP] but got $reply", null)
        }

    /**
     * "*4" counts SENTINEL, CONFIG, GET and the parameter written below.
     */
    private val COMMAND_HEADER =
        "*4\r\n$8\r\nSENTINEL\r\n$6\r\nCONFIG\r\n$3\r\nGET\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false
}
