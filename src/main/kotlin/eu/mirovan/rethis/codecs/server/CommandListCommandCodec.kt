/*
 * Builds the RESP request for COMMAND LIST and reads its array-of-strings reply back as a
 * List<String>. The request can optionally end with FILTERBY and one of three filter kinds. encode
 * first counts the arguments, then writes the array header, the fixed two-word prefix and the
 * filter tokens. The count and the writes must stay in step, because the header tells the server
 * how many bulk strings follow.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayStringDecoder
import eu.mirovan.rethis.shared.request.server.CommandListFilter
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlin.text.encodeToByteArray

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

object CommandListCommandCodec {
    /**
     * Holds COMMAND and LIST as ready-made bulk strings without an array header, because the
     * element count depends on the filter and is written separately.
     */
    private val COMMAND_HEADER = "$7\r\nCOMMAND\r\n$4\r\nLIST\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    /**
     * Count example: with no filter the count is 2, so the header is *2. Any filter adds FILTERBY,
     * a kind token and its value, which gives 2 + 1 + 2 = 5.
     */
    fun encode(charset: Charset, filterby: CommandListFilter?): CommandRequest {
        var argCount = 0
        argCount += 2

        if (filterby != null) {
            argCount += 1
            when (filterby) {
                is CommandListFilter.Module -> {
                    argCount += 1
                    argCount += 1
                }

                is CommandListFilter.AclCat -> {
                    argCount += 1
                    argCount += 1
                }

                is CommandListFilter.Pattern -> {
                    argCount += 1
                    argCount += 1
                }

            }
        }

        return Buffer().apply {
            writeArrayHeader(argCount)

            write(COMMAND_HEADER)

            // Writes the same branches that were counted above, so adding a filter kind means
            // updating both blocks.
            if (filterby != null) {
                writeBulkString(RedisToken.FILTERBY)
                when (filterby) {
                    is CommandListFilter.Module -> {
                        writeBulkString(RedisToken.MODULE)
                        writeBulkString(filterby.name.toByteArray(charset))
                    }

                    is CommandListFilter.AclCat -> {
                        writeBulkString(RedisToken.ACLCAT)
                        writeBulkString(filterby.category.toByteArray(charset))
                    }

                    is CommandListFilter.Pattern -> {
                        writeBulkString(RedisToken.PATTERN)
                        writeBulkString(filterby.pattern.toByteArray(charset))
                    }

                }
            }

        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "COMMAND LIST") }
    }

    /**
     * Returns exactly the request encode builds, and no slot is computed here.
     */
    fun encodeWithSlot(charset: Charset, filterby: CommandListFilter?): CommandRequest = encode(charset, filterby)

    /**
     * Only an array reply is decoded. Any other type code throws UnexpectedResponseType, with a
     * cause that tryInferCause takes from the remaining input.
     */
    fun decode(input: Buffer, charset: Charset): List<String> = when (val type = parseCode(input, RespCode.ARRAY)) {
                RespCode.ARRAY -> ArrayStringDecoder.decode(input, charset, type)

        else -> throw UnexpectedResponseType("Expected [ARRAY] but got $type", tryInferCause(input, type))
    }

}
