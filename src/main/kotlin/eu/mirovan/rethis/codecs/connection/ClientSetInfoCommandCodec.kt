/*
 * Encodes CLIENT SETINFO for either the library name or the library version, and decodes the
 * simple-string reply into a Boolean. encode counts the elements, writes the array header and the
 * shared CLIENT SETINFO words, then appends a token and its value chosen by the attribute's
 * variant. decode throws UnexpectedResponseType for any reply that is not a simple string.
 */
package eu.mirovan.rethis.codecs.connection

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.connection.ClientSetInfoAttribute
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

/**
 * Codec for CLIENT SETINFO command.
 * Structure: CLIENT SETINFO LIB-NAME <name> | LIB-VER <version>
 */
object ClientSetInfoCommandCodec {

    /**
     * There is no array header here, because encode writes it from argCount before these bytes.
     */
    private val COMMAND_HEADER = "$6\r\nCLIENT\r\n$7\r\nSETINFO\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        attr: ClientSetInfoAttribute,
    ): CommandRequest {
        // Each variant adds one token and one value, so the count is always 2 + 2 = 4. This when
        // and the one below must cover the same variants, so that the header stays in step with
        // what is written.
        val argCount = 2 + when (attr) {
            is ClientSetInfoAttribute.LibName -> 1 + 1
            is ClientSetInfoAttribute.LibVer -> 1 + 1
        }
        return Buffer().apply {
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            // Each branch writes its fixed token before the value. The value is the name or
            // version text encoded with the charset.
            when (attr) {
                is ClientSetInfoAttribute.LibName -> {
                    writeBulkString(RedisToken.LIB_NAME)
                    writeBulkString(attr.name.toByteArray(charset))
                }
                is ClientSetInfoAttribute.LibVer -> {
                    writeBulkString(RedisToken.LIB_VER)
                    writeBulkString(attr.version.toByteArray(charset))
                }
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CLIENT SETINFO") }
    }

    fun encodeWithSlot(
        charset: Charset,
        attr: ClientSetInfoAttribute,
    ): CommandRequest = encode(charset, attr)

    fun decode(input: Buffer, charset: Charset): Boolean =
        input.run {
            when (val code = parseCode(RespCode.SIMPLE_STRING)) {
                RespCode.SIMPLE_STRING -> {
                    val response = SimpleStringDecoder.decode(input, charset, code)
                    // This gives true only for OK. Any other simple string yields false instead of
                    // throwing.
                    response == "OK"
                }
                else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
            }
        }
}
