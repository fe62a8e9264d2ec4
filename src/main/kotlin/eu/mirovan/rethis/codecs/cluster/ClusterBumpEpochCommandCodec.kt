/*
 * Encodes the argument-free CLUSTER BUMPEPOCH request and reduces its simple-string reply to a
 * flag. encodeWithSlot forwards to encode unchanged, and any other reply type raises
 * UnexpectedResponseType.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

// Codec for the CLUSTER BUMPEPOCH subcommand
object ClusterBumpEpochCommandCodec {
    /**
     * The request holds two bulk strings, hence *2. Each $n is the byte length of the word after
     * it, 7 for CLUSTER and 9 for BUMPEPOCH.
     */
    private val COMMAND_HEADER = "*2\r\n$7\r\nCLUSTER\r\n$9\r\nBUMPEPOCH\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer().apply {
            write(COMMAND_HEADER)
        }

        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER BUMPEPOCH"
        )
    }

    fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /** The reply is `BUMPED <epoch>` or `STILL <epoch>`: true when the epoch was bumped. */
    fun decode(input: Buffer, charset: Charset): Boolean =
        when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            // A prefix test is used rather than equality because the epoch number follows the
            // word, so BUMPED 5 gives true and STILL 5 gives false.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code).startsWith("BUMPED")
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
}
