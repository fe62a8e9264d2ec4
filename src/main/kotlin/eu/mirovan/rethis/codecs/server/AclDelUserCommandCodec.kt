/*
 * Encodes ACL DELUSER with any number of user names and decodes the integer reply. Because the
 * argument count varies, encode writes the array header itself, then the fixed ACL and DELUSER
 * bulk strings, then each name in the order given.
 */
package eu.mirovan.rethis.codecs.server

import eu.mirovan.rethis.shared.decoders.general.IntegerDecoder
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object AclDelUserCommandCodec {

    /**
     * Has no array prefix, unlike fixed-size headers, because the element count is known only when
     * encode runs.
     */
    private val COMMAND_HEADER = "$3\r\nACL\r\n$7\r\nDELUSER\r\n".encodeToByteArray()

    private val BLOCKING_STATUS = false

    public fun encode(charset: Charset, vararg username: String): CommandRequest {

        val buffer = Buffer()
        // "ACL" and "DELUSER" plus one argument per user name
        buffer.writeArrayHeader(2 + username.size)
        buffer.write(COMMAND_HEADER)
        // For two names the array header is *4; with no names it is *2 and only ACL DELUSER is
        // sent.
        for (name in username) {
            buffer.writeBulkString(name.toByteArray(charset))
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "ACL DELUSER")
    }

    public fun encodeWithSlot(charset: Charset, vararg username: String): CommandRequest =
        encode(charset, *username)


    public fun decode(input: Buffer, charset: Charset): Long {
        when (val code = input.parseCode(RespCode.INTEGER)) {
            // The returned Long is the server's integer reply, read with the given charset.
            RespCode.INTEGER -> return IntegerDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [INTEGER] but got $code", input.tryInferCause(code))
        }
    }
}
