/*
 * Builds a CLUSTER COUNTKEYSINSLOT request for one slot number and decodes the integer key count
 * it returns. encode writes the fixed header and then the slot through writeLongArg. The request
 * is a non-blocking read, and encodeWithSlot forwards its arguments unchanged.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeLongArg

import java.nio.charset.Charset

import kotlinx.io.Buffer

// This subcommand is used to return the number of keys that exist in a given slot
object ClusterCountKeysInSlotCommandCodec {
    /**
     * The *3 count includes the slot argument that encode appends after these two words, so the
     * frame is incomplete until that argument is written.
     */
    private val COMMAND_HEADER = "*3\r\n$7\r\nCLUSTER\r\n$15\r\nCOUNTKEYSINSLOT\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, slot: Long): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
            // The slot is passed on as given. No range check is made here, so an out-of-range
            // value reaches the server unchanged.
            writeLongArg(slot, charset)
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.READ,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER COUNTKEYSINSLOT"
        )
    }

    fun encodeWithSlot(charset: Charset, slot: Long): CommandRequest = encode(charset, slot)

    fun decode(input: Buffer, charset: Charset): Long =
        when (val code = input.parseCode(RespCode.INTEGER)) {
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
}
