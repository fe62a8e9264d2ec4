package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object MemoryStatsCommandCodec {
    /**
     * Whole RESP frame, array prefix included, because the command takes no arguments.
     */
    private val COMMAND_HEADER = "*2\r\n\$6\r\nMEMORY\r\n\$5\r\nSTATS\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "MEMORY STATS")
    }
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * Names such as `peak.allocated` and their values: a flat array in RESP2, a map in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): Map<String, RType> = when (val reply = RTypeDecoder.decode(input, charset)) {
        is RType.Null -> emptyMap()
        is RType.Map -> reply.value.mapKeys { (it.key as RType.Str).value }
        is RType.Arr -> reply.value.chunked(2).associate { (name, value) -> (name as RType.Str).value to value }
        else -> throw UnexpectedResponseType("Expected [ARRAY, MAP] but got $reply", null)
    }
}
