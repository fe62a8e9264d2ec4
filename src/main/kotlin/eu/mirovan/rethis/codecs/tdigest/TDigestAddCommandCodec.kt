/*
 * Builds the RESP request for TDIGEST.ADD and reads its simple-string reply. encode counts the
 * arguments first and writes the array header from that count. It then writes the command name,
 * the key and one bulk string per value, in that order. encodeWithSlot adds a slot from the key's
 * CRC16 lookup modulo 16384. decode rejects any reply other than a simple string.
 */
package eu.mirovan.rethis.codecs.tdigest

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.response.tdigest.TDigestValue
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

public object TDigestAddCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    public fun encode(
        charset: Charset,
        key: String,
        vararg values: TDigestValue,
    ): CommandRequest {
        // Counts one element for the command name, one for the key and one per value; two values
        // give 4, and no values give 2.
        var argCount = 1
        argCount++
        values.forEach { argCount++ }
        return Buffer().apply {
            // The header must be written before the name because RESP declares the element count
            // first.
            writeArrayHeader(argCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            values.forEach {
                // Each value is sent as the text of its value property, encoded with the given
                // charset.
                writeBulkString(it.value.toString().toByteArray(charset))
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "TDIGEST.ADD") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        vararg values: TDigestValue,
    ): CommandRequest {
        // The request from encode, with the slot of the key.
        return encode(charset, key, *values).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)
    }

    public fun decode(input: Buffer, charset: Charset): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got ${code}", input.tryInferCause(code))
        }
    }

    /**
     * Holds only the name as a bulk string, where 11 is the byte length of TDIGEST.ADD; the array
     * header is written separately because its size varies.
     */
    private val COMMAND_HEADER: ByteArray = "\$11\r\nTDIGEST.ADD\r\n".encodeToByteArray()
}
