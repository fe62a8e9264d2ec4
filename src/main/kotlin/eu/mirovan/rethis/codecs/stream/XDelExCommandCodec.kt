/*
 * Builds the RESP request for XDELEX and reads its array-of-integers reply. encode counts the
 * array elements first. It then writes the header, the fixed command name, the key, the optional
 * condition and the optional IDS block in that same order, so the count and the written parts must
 * change together. encodeWithSlot wraps encode with a cluster slot taken from the key, and decode
 * turns the server's array reply into a list of Long values.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayLongDecoder
import eu.mirovan.rethis.shared.request.stream.XKeepRefMode
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Redis XDELEX command codec.
 *
 * Syntax: XDELEX key [condition] [IDS numids id [id ...]]
 */
public object XDelExCommandCodec {
    public fun encode(
        charset: Charset,
        key: String,
        condition: XKeepRefMode?,
        vararg id: String,
    ): CommandRequest {
        // There is one entry per element written below: the command name, the key, the condition
        // if set, IDS and its count only when ids are given, then each id. With a condition and
        // the ids "1-0" and "2-0", the sum is 7.
        val argumentsCount = buildList {
            add(1)
            add(1)
            condition?.let { add(1) }
            if (id.isNotEmpty()) {
                add(1)
                add(1)
            }
            id.forEach { _ -> add(1) }
        }.sum()
        return Buffer().apply {
            writeArrayHeader(argumentsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            // The condition is sent as its toString text encoded in the given charset.
            condition?.let { writeBulkString(it.toString().toByteArray(charset)) }
            // With no ids, the IDS token and its count are left out entirely rather than sent with
            // a count of zero.
            if (id.isNotEmpty()) {
                writeBulkString(RedisToken.IDS)
                writeBulkString(id.size.toString().toByteArray(charset))
            }
            id.forEach { writeBulkString(it.toByteArray(charset)) }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "XDELEX") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        condition: XKeepRefMode?,
        vararg id: String,
    ): CommandRequest = validateSlot(null, CRC16.lookup(key.toByteArray(charset))).let {
        // The slot is the CRC16 of the key's bytes in the given charset, reduced modulo 16384, the
        // Redis Cluster slot count.
        encode(charset, key, condition, *id).withSlot(it % 16384)
    }

    public fun decode(
        input: Buffer,
        charset: Charset,
    ): List<Long> {
        val resp = input.parseCode(RespCode.ARRAY)

        return when (resp) {
            // Any reply type other than an array raises UnexpectedResponseType, with a cause
            // inferred from the input.
            RespCode.ARRAY -> ArrayLongDecoder.decode(input, charset, resp)
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $resp", input.tryInferCause(resp))
        }
    }

    /**
     * This is a pre-encoded RESP bulk string for the command name, written as it is right after
     * the array header.
     */
    private val COMMAND_HEADER = "$6\r\nXDELEX\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
