package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtSynUpdateCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Creates or updates a synonym group with additional terms
     *
     * @param index Index name.
     * @param synonymGroupId Synonym group ID.
     * @param skipInitialScan Skip initial scan.
     * @param term Synonym term.
     */
    fun encode(charset: Charset, index: String, synonymGroupId: String, skipInitialScan: Boolean?, vararg term: String): CommandRequest {
        // The array header precedes the arguments, so this count must equal the bulk strings
        // written below: the command name, index and group ID, one for SKIPINITIALSCAN when it is
        // true, and one per term. For example, two terms with skipInitialScan = true gives 3 + 1 +
        // 2 = 6.
        var argCount = 0

        argCount++
        argCount++

        argCount++

        skipInitialScan?.let { if (it) argCount++ }

        // Each term is one element. With no terms the count stays at 3 or 4 and still matches what
        // is written.
        term.forEach { _ ->
            argCount++
        }

        val buffer = Buffer()
        // Array header with dynamic count
        buffer.writeArrayHeader(argCount)
        // Command header
        buffer.write(COMMAND_HEADER)
        // Required argument index (string)
        buffer.writeBulkString(index.toByteArray(charset))

        // Required argument synonymGroupId (string)
        buffer.writeBulkString(synonymGroupId.toByteArray(charset))

        // Optional skipInitialScan (string)
        skipInitialScan?.let {
            // The flag is written after the group ID and before the terms.
            if (it) buffer.writeBulkString(RedisToken.SKIPINITIALSCAN)
        }

        // Terms (string[])
        term.forEach {
            buffer.writeBulkString(it.toByteArray(charset))
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "FT.SYNUPDATE")
    }

    /**
     * Creates or updates a synonym group with additional terms
     *
     * @param index Index name.
     * @param synonymGroupId Synonym group ID.
     * @param skipInitialScan Skip initial scan.
     * @param term Synonym term.
     */
    fun encodeWithSlot(charset: Charset, index: String, synonymGroupId: String, skipInitialScan: Boolean?, vararg term: String): CommandRequest =
        encode(charset, index, synonymGroupId, skipInitialScan, *term)

    /**
     * Only a SIMPLE_STRING reply is accepted. Any other type throws UnexpectedResponseType.
     */
    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType(message = "Expected [SIMPLE_STRING] but got ${code}", cause = tryInferCause(input, code))
        }
    }

    /**
     * There is no array prefix here, since the count depends on the flag and the number of terms.
     */
    private val COMMAND_HEADER = "\$12\r\nFT.SYNUPDATE\r\n".encodeToByteArray()
}
