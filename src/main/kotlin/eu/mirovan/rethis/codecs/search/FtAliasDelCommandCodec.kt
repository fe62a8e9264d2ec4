/*
 * Encodes FT.ALIASDEL for one alias and reads back its simple-string reply. encode writes a
 * constant header announcing two array elements, then the alias as a charset-encoded bulk string;
 * decode returns the reply text or throws for any other reply type.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtAliasDelCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * The *2 counts the command name and the alias, and 11 is the byte length of FT.ALIASDEL, so
     * this header cannot serve a call with more arguments.
     */
    private val COMMAND_HEADER = "*2\r\n$11\r\nFT.ALIASDEL\r\n".encodeToByteArray()

    fun encode(charset: Charset, alias: String): CommandRequest = Buffer().run {
        write(COMMAND_HEADER)
        writeBulkString(alias.toByteArray(charset))
        CommandRequest(
            this,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "FT.ALIASDEL",
        )
    }

    fun encodeWithSlot(charset: Charset, alias: String): CommandRequest = encode(charset, alias)

    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
