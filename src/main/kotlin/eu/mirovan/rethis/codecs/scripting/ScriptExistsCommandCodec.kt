package eu.mirovan.rethis.codecs.scripting

import eu.mirovan.rethis.shared.decoders.common.ArrayIntBooleanDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

object ScriptExistsCommandCodec {
    private const val BLOCKING_STATUS = false

    /**
     * No array header here, because the element count depends on how many digests are passed.
     */
    private val COMMAND_HEADER = "\$6\r\nSCRIPT\r\n\$6\r\nEXISTS\r\n".encodeToByteArray()

    fun encode(charset: Charset, vararg sha1: String): CommandRequest = Buffer().run {
        // SCRIPT and EXISTS plus one argument per digest.
        writeArrayHeader(2 + sha1.size)
        write(COMMAND_HEADER)
        sha1.forEach { writeBulkString(it.toByteArray(charset)) }
        CommandRequest(
            this,
            RedisOperation.READ,
            BLOCKING_STATUS,
            "SCRIPT EXISTS",
        )
    }

    fun encodeWithSlot(charset: Charset, vararg sha1: String): CommandRequest = encode(charset, *sha1)

    /**
     * One boolean per digest, in the order sent: whether the script is in the cache.
     */
    fun decode(input: Buffer, charset: Charset): List<Boolean> = ArrayIntBooleanDecoder.decode(input, charset)
}
