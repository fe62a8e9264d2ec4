package eu.mirovan.rethis.codecs.search

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg

import java.nio.charset.Charset

import kotlinx.io.Buffer

object FtSugGetCommandCodec {
    private const val BLOCKING_STATUS: Boolean = false

    /**
     * Retrieves completion suggestions for a prefix
     *
     * @param key The suggestion dictionary key.
     * @param prefix The prefix to search for.
     * @param fuzzy Enable fuzzy matching.
     * @param withScores Return suggestion scores with results.
     * @param withPayloads Return optional payloads saved along with suggestions.
     * @param max Limit the results to a maximum of num.
     */
    fun encode(charset: Charset, key: String, prefix: String, fuzzy: Boolean?, withScores: Boolean?, withPayloads: Boolean?, max: Long?): CommandRequest {
        // The array header is written before any argument, so this count must match the number of
        // bulk strings written below: the command name, key and prefix, plus each enabled option.
        // For example, fuzzy = true and max = 5 gives 3 + 1 + 2 = 6.
        var argCount = 0

        argCount++
        argCount++

        argCount++

        fuzzy?.let { if (it) argCount++ }

        withScores?.let { if (it) argCount++ }

        withPayloads?.let { if (it) argCount++ }

        // MAX adds two elements, the token and its numeric value.
        max?.let { _ ->
            argCount++
            argCount++
        }

        val buffer = Buffer()
        // Array header with dynamic count
        buffer.writeArrayHeader(argCount)
        // Command header
        buffer.write(COMMAND_HEADER)
        // Required argument key (string)
        buffer.writeBulkString(key.toByteArray(charset))

        // Required argument prefix (string)
        buffer.writeBulkString(prefix.toByteArray(charset))

        // Optional fuzzy (string)
        fuzzy?.let {
            // A null flag and a false flag both leave the token out, and neither adds to the
            // count.
            if (it) buffer.writeBulkString(RedisToken.FUZZY)
        }

        // Optional withScores (string)
        withScores?.let {
            if (it) buffer.writeBulkString(RedisToken.WITHSCORES)
        }

        // Optional withPayloads (string)
        withPayloads?.let {
            if (it) buffer.writeBulkString(RedisToken.WITHPAYLOADS)
        }

        // Optional max (long)
        max?.let {
            buffer.writeBulkString(RedisToken.MAX)
            buffer.writeLongArg(it, charset)
        }

        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "FT.SUGGET")
    }

    /**
     * Retrieves completion suggestions for a prefix
     *
     * @param key The suggestion dictionary key.
     * @param prefix The prefix to search for.
     * @param fuzzy Enable fuzzy matching.
     * @param withScores Return suggestion scores with results.
     * @param withPayloads Return optional payloads saved along with suggestions.
     * @param max Limit the results to a maximum of num.
     */
    fun encodeWithSlot(charset: Charset, key: String, prefix: String, fuzzy: Boolean?, withScores: Boolean?, withPayloads: Boolean?, max: Long?): CommandRequest =
        encode(charset, key, prefix, fuzzy, withScores, withPayloads, max).withSlot(CRC16.lookup(key.toByteArray(charset)) % 16384)

    fun decode(input: Buffer, charset: Charset): RType =
        RTypeDecoder.decode(input, charset)

    /**
     * This header has no array prefix because the element count varies per call. "$9" is the byte
     * length of FT.SUGGET.
     */
    private val COMMAND_HEADER = "\$9\r\nFT.SUGGET\r\n".encodeToByteArray()
}
