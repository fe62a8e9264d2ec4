/*
 * Encodes an LSET request that writes an element at a list index, and reads the simple-string
 * status reply. encode appends the key, the index and the element after a fixed four-element
 * header, and marks the request as a non-blocking write. encodeWithSlot adds a cluster slot hashed
 * from the key's bytes. decode accepts only a simple-string reply.
 */
package eu.mirovan.rethis.codecs.list

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object LSetCommandCodec {

    public fun encode(charset: Charset, key: String, index: Long, element: String): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)

        buffer.writeBulkString(key.toByteArray(charset))
        // The index is written with writeLongArg rather than as a bulk string of its own, but it
        // still counts as one of the four array elements the header declares.
        buffer.writeLongArg(index, charset)
        buffer.writeBulkString(element.toByteArray(charset))

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "LSET",
        )
    }

    public fun encodeWithSlot(charset: Charset, key: String, index: Long, element: String): CommandRequest {
        var slot: Int? = null
        slot = slot.validateSlot(CRC16.lookup(key.toByteArray(charset)))

        val request = encode(charset, key, index, element)

        // The slot is reduced modulo 16384 so it always falls in 0..16383.
        return request.withSlot(slot % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            // The decoded status text is returned unchanged; this method does not compare it with
            // any expected value.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    /**
     * The header declares four elements: the command name, the key, the index and the element.
     */
    private val COMMAND_HEADER = "*4\r\n\$4\r\nLSET\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
