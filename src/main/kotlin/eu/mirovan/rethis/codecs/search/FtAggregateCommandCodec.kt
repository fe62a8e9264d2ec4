/*
 * Encodes an FT.AGGREGATE request of variable length and hands its reply to the general RType
 * decoder. encode counts the arguments first, then writes the name, index, query and extras as
 * bulk strings into one Buffer.
 */
package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtAggregateCommandCodec {
    private const val BLOCKING_STATUS = false

    // The array header is written separately because the argument count varies.
    private val COMMAND_HEADER = "$12\r\nFT.AGGREGATE\r\n".encodeToByteArray()

    fun encode(charset: Charset, index: String, query: String, vararg args: String): CommandRequest = Buffer().run {
        // Reserves one slot each for the command name, index and query, plus one per extra
        // argument; with args ("LOAD", "1") the header reads *5.
        writeArrayHeader(1 + 1 + 1 + args.count())
        write(COMMAND_HEADER)
        writeBulkString(index.toByteArray(charset))
        writeBulkString(query.toByteArray(charset))
        args.forEach {
            writeBulkString(it.toByteArray(charset))
        }
        CommandRequest(
            this,
            RedisOperation.READ,
            BLOCKING_STATUS,
            "FT.AGGREGATE",
        )
    }

    fun encodeWithSlot(charset: Charset, index: String, query: String, vararg args: String): CommandRequest =
        encode(charset, index, query, *args)

    /**
     * No reply type is checked here; whatever RESP value arrives is decoded as a generic RType.
     */
    fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)
}
