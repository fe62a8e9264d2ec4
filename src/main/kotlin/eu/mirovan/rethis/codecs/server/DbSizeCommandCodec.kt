/*
 * Sends the fixed one-element DBSIZE request, marked as a read operation, and reads its integer
 * reply as a Long.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlin.text.encodeToByteArray

import kotlinx.io.Buffer

object DbSizeCommandCodec {
    /**
     * Carries its own *1 header because DBSIZE takes no arguments.
     */
    private val COMMAND_HEADER = "*1\r\n$6\r\nDBSIZE\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        return Buffer().apply {
            write(COMMAND_HEADER)

        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "DBSIZE") }
    }

    /**
     * Delegates to encode unchanged.
     */
    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * An integer reply is decoded by IntegerDecoder. Any other type code throws
     * UnexpectedResponseType, with a cause inferred from the rest of the input.
     */
    fun decode(input: Buffer, charset: Charset): Long = when (val type = parseCode(input, RespCode.INTEGER)) {
                RespCode.INTEGER -> IntegerDecoder.decode(input, charset, type)

        else -> throw UnexpectedResponseType("Expected [INTEGER] but got $type", tryInferCause(input, type))
    }

}
