/*
 * Builds the RESP request for XGROUP DELCONSUMER and decodes its integer reply. The fixed
 * five-element array header and both command words are pre-encoded in COMMAND_HEADER. encode
 * appends key, group and consumer after it in that order. encodeWithSlot routes the request by a
 * slot computed from the key alone, and decode accepts only an integer reply.
 */
package eu.mirovan.rethis.codecs.stream

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import java.nio.charset.Charset

/**
 * Redis XGROUP DELCONSUMER command codec.
 *
 * Syntax: XGROUP DELCONSUMER key group consumer
 *
 * <p>
 * Deletes a consumer from a consumer group on the stream stored at the specified key.
 */
public object XGroupDelConsumerCommandCodec {
    public fun encode(
        charset: Charset,
        key: String,
        group: String,
        consumer: String,
    ): CommandRequest =
        Buffer().apply {
            // This is written first and unconditionally because it carries the array header as
            // well as the command words.
            write(COMMAND_HEADER)
            writeBulkString(key.toByteArray(charset))
            writeBulkString(group.toByteArray(charset))
            writeBulkString(consumer.toByteArray(charset))
        }.let { CommandRequest(it, RedisOperation.WRITE, BLOCKING_STATUS, "XGROUP DELCONSUMER") }

    public fun encodeWithSlot(
        charset: Charset,
        key: String,
        group: String,
        consumer: String,
    ): CommandRequest =
        validateSlot(null, CRC16.lookup(key.toByteArray(charset))).let {
            // The CRC16 of the key's bytes modulo 16384 gives the cluster slot passed to withSlot.
            encode(charset, key, group, consumer).withSlot(it % 16384)
        }

    public fun decode(
        input: Buffer,
        charset: Charset,
    ): Long {
        val resp = input.parseCode(RespCode.INTEGER)

        return when (resp) {
            // The integer is passed through unchanged. A reply that is not an integer raises
            // UnexpectedResponseType, with a cause inferred from the input.
            RespCode.INTEGER -> IntegerDecoder.decode(input, charset, resp)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $resp", input.tryInferCause(resp))
        }
    }

    /**
     * *5 counts XGROUP, DELCONSUMER, key, group and consumer, and the $11 prefix is the byte
     * length of DELCONSUMER.
     */
    private val COMMAND_HEADER = "*5\r\n$6\r\nXGROUP\r\n$11\r\nDELCONSUMER\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
}
