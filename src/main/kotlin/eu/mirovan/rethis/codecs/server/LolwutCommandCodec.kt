package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.BulkStringDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import java.nio.charset.Charset
import kotlinx.io.Buffer

internal object LolwutCommandCodec {
    /**
     * No array prefix here, since the element count depends on whether a version is given.
     */
    private val COMMAND_HEADER = "\$6\r\nLOLWUT\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false
    private val VERSION = "VERSION".encodeToByteArray()

    fun encode(charset: Charset, version: Long?): CommandRequest {
        val buffer = Buffer()
        // The command word, then VERSION and its value when given: *3 or *1.
        buffer.writeArrayHeader(1 + (version?.let { 2 } ?: 0))
        buffer.write(COMMAND_HEADER)
        version?.let {
            buffer.writeBulkString(VERSION)
            buffer.writeLongArg(it, charset)
        }
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "LOLWUT")
    }
    fun encodeWithSlot(charset: Charset, version: Long?): CommandRequest = encode(charset, version)

    /**
     * A bulk string in RESP2, a verbatim string in RESP3.
     */
    fun decode(input: Buffer, charset: Charset): String = when (val rsCode = input.parseCode(RespCode.BULK)) {
        RespCode.BULK, RespCode.VERBATIM -> BulkStringDecoder.decode(input, charset, rsCode)
        else -> throw UnexpectedResponseType("Expected [BULK, VERBATIM] but got $rsCode", input.tryInferCause(rsCode))
    }
}
