/*
 * Encodes CONFIG SET with any number of key/value pairs, each written as two bulk strings in the
 * given order. The keys and values are converted with the caller's charset. A simple-string reply
 * is mapped to a Boolean. The argument count is computed before writing so that the array header
 * matches the strings that follow.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlin.text.encodeToByteArray

import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer

object ConfigSetCommandCodec {
    /**
     * Has no array header, which is written at run time from argCount.
     */
    private val COMMAND_HEADER = "$6\r\nCONFIG\r\n$3\r\nSET\r\n".encodeToByteArray()

    private const val BLOCKING_STATUS = false

    fun encode(charset: Charset, vararg data: KeyValue): CommandRequest {
        var argCount = 0
        argCount += 2

        // Each pair adds two arguments. Two pairs give 2 + 4 = 6 and a header of *6, while an
        // empty vararg leaves 2.
        data.forEach {
            argCount += 1
            argCount += 1
        }

        return Buffer().apply {
            writeArrayHeader(argCount)

            write(COMMAND_HEADER)

            data.forEach {
                writeBulkString(it.key.toByteArray(charset))
                writeBulkString(it.value.toByteArray(charset))
            }

        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "CONFIG SET") }
    }

    fun encodeWithSlot(charset: Charset, vararg data: KeyValue): CommandRequest = encode(charset, *data)

    /**
     * Returns true only when the reply text is exactly OK. Other simple strings give false, and
     * other reply types throw UnexpectedResponseType.
     */
    fun decode(input: Buffer, charset: Charset): Boolean {
        return when (val type = parseCode(input, RespCode.SIMPLE_STRING)) {
                RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, type) == "OK"

        else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $type", tryInferCause(input, type))
        }
    }

}
