/*
 * Sends the fixed FUNCTION STATS request and turns the reply into a map from names to raw values.
 * decode reads a RESP3 map by turning its string keys into plain strings. It reads a RESP2 flat
 * array by pairing the items in order, and it treats a null reply as an empty map. Any other reply
 * type is refused.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.UnexpectedResponseType

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object FunctionStatsCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * Unlike the variable-length codecs, this header carries its own *2 array prefix, so encode
     * writes it unchanged and adds no arguments.
     */
    private val COMMAND_HEADER = "*2\r\n\$8\r\nFUNCTION\r\n\$5\r\nSTATS\r\n".encodeToByteArray()

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FUNCTION STATS")
    }

    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * `running_script` and `engines` with their values: a flat array of names and values in
     * RESP2, a map in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): Map<String, RType> =
        when (val reply = RTypeDecoder.decode(input, charset)) {
            is RType.Null -> emptyMap()
            is RType.Map -> reply.value.mapKeys { (it.key as RType.Str).value }
            is RType.Arr -> reply.value.chunked(2).associate { (name, value) -> (name as RType.Str).value to value }
            else -> throw UnexpectedResponseType("Expected [ARRAY, MAP] but got $reply", null)
        }
}
