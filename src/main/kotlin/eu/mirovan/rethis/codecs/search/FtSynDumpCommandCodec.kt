package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeBulkString

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtSynDumpCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Dumps the contents of a synonym group
     *
     * @param index Index name.
     */
    fun encode(charset: Charset, index: String): CommandRequest {
        val buffer = Buffer()
        // Pre-allocated command header with array size
        buffer.write(COMMAND_HEADER)
        // Required argument index (string)
        buffer.writeBulkString(index.toByteArray(charset))

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FT.SYNDUMP")
    }

    /**
     * Dumps the contents of a synonym group
     *
     * @param index Index name.
     */
    fun encodeWithSlot(charset: Charset, index: String): CommandRequest =
        encode(charset, index)

    /**
     * The reply goes to the general RType decoder, so no particular reply shape is enforced here.
     */
    fun decode(input: Buffer, charset: Charset): RType =
        RTypeDecoder.decode(input, charset)

    /**
     * "*2" counts the command name and the index. "$10" is the byte length of FT.SYNDUMP.
     */
    private val COMMAND_HEADER = "*2\r\n\$10\r\nFT.SYNDUMP\r\n".encodeToByteArray()
}
