/*
 * Builds the CLUSTER FAILOVER request with an optional option and turns the reply into a boolean.
 * encode sizes the array at two or three elements depending on whether an option is given. It then
 * writes the header, the fixed words and the option's string form, and marks the request as a
 * non-blocking write. decode accepts only a simple string and reports whether it is OK.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.cluster.ClusterFailoverOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import io.ktor.utils.io.core.toByteArray

import kotlinx.io.Buffer

object ClusterFailoverCommandCodec {
    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, options: ClusterFailoverOption?): CommandRequest {
        // The let yields 1 only for a non-null option, so size is 3 with an option and 2 with
        // null.
        val size = 2 + listOfNotNull(options?.let { 1 }).size

        val buffer = Buffer().apply {
            writeArrayHeader(size)
            write(COMMAND_HEADER)
            // Skipped for null, which matches the smaller size above; the option goes through
            // toString and is encoded with the given charset.
            options?.apply { writeBulkString(this.toString().toByteArray(charset)) }
        }
        return CommandRequest(
            data = buffer,
            operation = RedisOperation.WRITE,
            isBlocking = BLOCKING_STATUS,
            command = "CLUSTER FAILOVER",
        )
    }

    fun encodeWithSlot(charset: Charset, options: ClusterFailoverOption?): CommandRequest {
        return encode(charset, options)
    }

    fun decode(input: Buffer, charset: Charset): Boolean {
        // Any simple string other than OK gives false rather than an error; other reply types
        // throw with a cause inferred from the rest of the input.
        return when (val code = input.parseCode(RespCode.SIMPLE_STRING)) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }

    private val COMMAND_HEADER = "$7\r\nCLUSTER\r\n$8\r\nFAILOVER\r\n".encodeToByteArray()
}
