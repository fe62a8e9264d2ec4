/*
 * Builds the RESP request for XGROUP CREATE and reads its status reply as a Boolean. encode sizes
 * the array by mirroring every part it will write: the two-word command, the key, the group, the
 * id or $ selector, MKSTREAM and the ENTRIESREAD pair. encodeWithSlot adds a cluster slot derived
 * from the key. decode reports whether the server answered with the simple string OK.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.stream.XId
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
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Redis XGROUP CREATE command codec.
 *
 * Syntax: XGROUP CREATE key group id|$ [MKSTREAM] [ENTRIESREAD entries-read]
 *
 * <p>
 * Create a new consumer group with the specified name for the stream stored at key.
 *
 * @see eu.mirovan.rethis.shared.request.stream.XId
 */
public object XGroupCreateCommandCodec {
    public fun encode(
        charset: Charset,
        key: String,
        group: String,
        idSelector: XId,
        mkstream: Boolean?,
        entriesread: Long?,
    ): CommandRequest {
        // The command counts as 2 because COMMAND_HEADER holds both XGROUP and CREATE. For
        // LastEntry with mkstream true and entriesread 5, the total is 2+1+1+1+1+2 = 8.
        val argumentsCount = buildList {
            add(2)
            add(1)
            add(1)
            // Both selector branches add exactly one element, keeping the count in step with the
            // single bulk string written by the matching branch below.
            when (idSelector) {
                is XId.Id -> add(1)
                is XId.LastEntry -> add(1)
            }
            // A null mkstream is treated like false, so MKSTREAM is sent only for an explicit
            // true.
            if (mkstream == true) add(1)
            entriesread?.run {
                add(1)
                add(1)
            }
        }.sum()
        return Buffer().apply {
            writeArrayHeader(argumentsCount)
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeBulkString(group.toByteArray(charset))
            // An explicit id is sent as its text in the given charset, while LastEntry is sent as
            // the $ token.
            when (idSelector) {
                is XId.Id -> writeBulkString(idSelector.id.toByteArray(charset))
                is XId.LastEntry -> writeBulkString(RedisToken.DOLLAR)
            }
            if (mkstream == true) writeBulkString(RedisToken.MKSTREAM)
            // entriesread is written as a token plus a long argument, matching the two elements
            // counted above.
            if (entriesread != null) {
                writeBulkString(RedisToken.ENTRIESREAD)
                writeLongArg(entriesread, charset)
            }
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "XGROUP CREATE") }
    }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        group: String,
        idSelector: XId,
        mkstream: Boolean?,
        entriesread: Long?,
    ): CommandRequest =
        validateSlot(null, CRC16.lookup(key.toByteArray(charset))).let {
            // The slot is the key's CRC16 modulo 16384; group, selector and options do not affect
            // it.
            encode(charset, key, group, idSelector, mkstream, entriesread).withSlot(it % 16384)
        }

    public fun decode(
        input: Buffer,
        charset: Charset,
    ): Boolean {
        val resp = input.parseCode(RespCode.SIMPLE_STRING)

        return when (resp) {
            // A simple string other than OK yields false instead of an exception. Only a reply
            // that is not a simple string throws.
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, resp) == "OK"
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $resp", input.tryInferCause(resp))
        }
    }

    private val COMMAND_HEADER = "$6\r\nXGROUP\r\n$6\r\nCREATE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
