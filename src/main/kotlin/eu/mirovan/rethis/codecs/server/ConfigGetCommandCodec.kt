/*
 * Builds a CONFIG GET request from any number of parameter names. The reply goes to the general
 * RType decoder with no type check in this codec.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import kotlin.text.encodeToByteArray

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

object ConfigGetCommandCodec {
    private val COMMAND_HEADER = "$6\r\nCONFIG\r\n$3\r\nGET\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, vararg parameter: String): CommandRequest {
        var argCount = 0
        argCount += 2

        // Each name adds one bulk string. Two names give 2 + 2 = 4 and a header of *4, and with no
        // names the request is CONFIG GET alone.
        argCount += parameter.count()

        return Buffer().apply {
            writeArrayHeader(argCount)

            write(COMMAND_HEADER)

            parameter.forEach {
                writeBulkString(it.toByteArray(charset))
            }

        }.let { CommandRequest(it, RedisOperation.READ, BLOCKING_STATUS, "CONFIG GET") }
    }

    /**
     * Spreads the vararg back into encode, so the request is identical.
     */
    fun encodeWithSlot(charset: Charset, vararg parameter: String): CommandRequest = encode(charset, *parameter)

    /**
     * Any reply type that RTypeDecoder accepts passes through, so callers must inspect the
     * returned RType themselves.
     */
    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder
            .decode(input, charset)
}
