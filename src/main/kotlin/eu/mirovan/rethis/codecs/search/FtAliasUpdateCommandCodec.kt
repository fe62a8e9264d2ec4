/*
 * Encodes FT.ALIASUPDATE for an alias and an index and reads back its simple-string reply. encode
 * writes a constant header announcing three array elements, then the alias and index as
 * charset-encoded bulk strings in that order; decode returns the reply text.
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

object FtAliasUpdateCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * The *3 covers the command name, alias and index, and 14 is the byte length of
     * FT.ALIASUPDATE; both numbers must match what encode writes after this header.
     */
    private val COMMAND_HEADER = "*3\r\n$14\r\nFT.ALIASUPDATE\r\n".encodeToByteArray()

    fun encode(charset: Charset, alias: String, index: String): CommandRequest = Buffer().run {
        write(COMMAND_HEADER)
        writeBulkString(alias.toByteArray(charset))
        writeBulkString(index.toByteArray(charset))
        CommandRequest(
            this,
            RedisOperation.WRITE,
            BLOCKING_STATUS,
            "FT.ALIASUPDATE",
        )
    }

    fun encodeWithSlot(charset: Charset, alias: String, index: String): CommandRequest =
        encode(charset, alias, index)

    fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            // Any reply type other than a simple string throws UnexpectedResponseType, naming the
            // code that arrived.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", tryInferCause(input, code))
        }
    }
}
