/*
 * Builds the FUNCTION RESTORE request, which loads libraries from a FUNCTION DUMP payload with an
 * optional policy, and reads the server's status reply as a Boolean. encode and encodeWithSlot
 * produce the same request, since the command names no key.
 */
package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.scripting.FunctionRestoreOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

internal object FunctionRestoreCommandCodec {
    private const val BLOCKING_STATUS = false
    /**
     * No array header here: the policy is optional, so the count varies.
     */
    private val COMMAND_HEADER = "\$8\r\nFUNCTION\r\n\$7\r\nRESTORE\r\n".encodeToByteArray()

    fun encode(charset: Charset, serializedValue: ByteArray, policy: FunctionRestoreOption?): CommandRequest {
        val buffer = Buffer()
        // The count is three without a policy and four with one: FUNCTION, RESTORE, the payload
        // and the policy.
        buffer.writeArrayHeader(3 + (policy?.let { 1 } ?: 0))
        buffer.write(COMMAND_HEADER)
        // The payload of FUNCTION DUMP goes out as raw bytes.
        buffer.writeBulkString(serializedValue)
        // The policy follows the payload and is sent as its toString text.
        policy?.let { buffer.writeBulkString(it.toString().toByteArray(charset)) }

        // Marked WRITE because restoring changes the libraries loaded on the server.
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FUNCTION RESTORE")
    }

    /**
     * There are no keys, so no slot is computed.
     */
    fun encodeWithSlot(charset: Charset, serializedValue: ByteArray, policy: FunctionRestoreOption?): CommandRequest =
        encode(charset, serializedValue, policy)

    fun decode(input: Buffer, charset: Charset): Boolean {
        val code = input.parseCode(RespCode.SIMPLE_STRING)

        if (code == RespCode.SIMPLE_STRING) {
            // True only for the text OK; any other simple string gives false rather than an
            // exception.
            return SimpleStringDecoder.decode(input, charset, code) == "OK"
        }

        throw UnexpectedResponseType(
            "Expected [SIMPLE_STRING] but got $code",
            tryInferCause(input, code),
        )
    }
}
