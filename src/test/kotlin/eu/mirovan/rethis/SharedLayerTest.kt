/*
 * Tests the shared decoding and encoding layer without a server, from hand-written RESP text in a
 * kotlinx.io Buffer. It covers RTypeDecoder on the reply types of RESP2 and RESP3, and how typed
 * codecs treat nulls, errors and EMPTY_BUFFER. It also checks the CRC16 slot rule and the framing
 * of an encoded request.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.generic.DelCommandCodec
import eu.mirovan.rethis.codecs.list.LIndexCommandCodec
import eu.mirovan.rethis.codecs.list.LRangeCommandCodec
import eu.mirovan.rethis.codecs.set.SMisMemberCommandCodec
import eu.mirovan.rethis.codecs.string.AppendCommandCodec
import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.EMPTY_BUFFER
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.io.Buffer
import kotlinx.io.readString
import kotlinx.io.writeString

class SharedLayerTest {
    private val utf8 = Charsets.UTF_8

    /**
     * Wraps the given text in a new Buffer for a decoder to read.
     */
    private fun reply(text: String) = Buffer().apply { writeString(text) }

    @Test
    fun decodesEveryReplyTypeOfBothProtocols() {
        // A bulk string is read by its length in bytes, so it may hold CRLF.
        val resp2 = "*6\r\n+OK\r\n:-7\r\n\$5\r\nhé\r\n\r\n\$-1\r\n*-1\r\n*1\r\n-ERR inner\r\n"
        // $5 covers h, the two UTF-8 bytes of é and the CRLF. $-1 and *-1 both decode to Null, and
        // an error nested in an array stays an Err value instead of being thrown.
        assertEquals(
            RType.Arr(listOf(RType.Str("OK"), RType.Num(-7), RType.Str("hé\r\n"), RType.Null, RType.Null, RType.Arr(listOf(RType.Err("ERR inner"))))),
            RTypeDecoder.decode(reply(resp2), utf8),
        )
        // The second map key is a verbatim string whose txt: prefix is dropped. Its value follows
        // the attribute |1, whose pair a, b is skipped, and the push >1 is read as an array
        // holding Null.
        val resp3 = "%2\r\n+k\r\n~2\r\n#t\r\n,1.5\r\n=8\r\ntxt:abcd\r\n|1\r\n+a\r\n+b\r\n>1\r\n_\r\n"
        assertEquals(
            RType.Map(
                mapOf(
                    RType.Str("k") to RType.Arr(listOf(RType.Bool(true), RType.Dbl(1.5))),
                    RType.Str("abcd") to RType.Arr(listOf(RType.Null)),
                ),
            ),
            RTypeDecoder.decode(reply(resp3), utf8),
        )
        // An empty buffer decodes to Null rather than failing.
        assertEquals(RType.Null, RTypeDecoder.decode(EMPTY_BUFFER, utf8))
        // A top-level error, simple or blob, is thrown as RedisError with the server text as
        // message.
        assertEquals("ERR top", assertFailsWith<RedisError> { RTypeDecoder.decode(reply("-ERR top\r\n"), utf8) }.message)
        assertEquals("ERR bulk", assertFailsWith<RedisError> { RTypeDecoder.decode(reply("!8\r\nERR bulk\r\n"), utf8) }.message)
    }

    @Test
    fun codecsReadNullsErrorsAndTheEmptyBufferDefault() {
        // A list may mix bulk and simple strings, and an empty buffer gives an empty list.
        assertEquals(listOf("a", "b"), LRangeCommandCodec.decode(reply("*2\r\n\$1\r\na\r\n+b\r\n"), utf8))
        assertEquals(emptyList(), LRangeCommandCodec.decode(EMPTY_BUFFER, utf8))
        // Both the RESP2 null bulk string and the RESP3 null decode to null.
        assertNull(LIndexCommandCodec.decode(reply("\$-1\r\n"), utf8))
        assertNull(LIndexCommandCodec.decode(reply("_\r\n"), utf8))
        // Integers 1 and 0 become booleans.
        assertEquals(listOf(true, false), SMisMemberCommandCodec.decode(reply("*2\r\n:1\r\n:0\r\n"), utf8))
        // EMPTY_BUFFER yields the codec's default, 0 for APPEND, while an error reply is wrapped
        // with the RedisError as cause.
        assertEquals(0L, AppendCommandCodec.decode(EMPTY_BUFFER, utf8))
        val error = assertFailsWith<UnexpectedResponseType> { AppendCommandCodec.decode(reply("-WRONGTYPE Operation\r\n"), utf8) }
        assertEquals("WRONGTYPE Operation", error.cause?.message)
    }

    @Test
    fun slotsFollowHashTagsAndRefuseCrossSlotKeys() {
        // Slots as CLUSTER KEYSLOT gives them.
        assertEquals(12182, CRC16.lookup("foo".toByteArray()) % 16384)
        assertEquals(0x31C3, CRC16.lookup("123456789".toByteArray()))
        // lookup applies the hash-tag rule itself, so only user1000 is hashed.
        assertEquals(CRC16.lookup("user1000".toByteArray()), CRC16.lookup("{user1000}.following".toByteArray()))
        assertEquals(10595, CRC16.lookup("{}x".toByteArray()) % 16384)
        // Both keys carry the tag foo, so they share the slot of foo.
        assertEquals(12182, DelCommandCodec.encodeWithSlot(utf8, "{foo}a", "{foo}b").computedSlot)
        // Keys in different slots are refused.
        assertFailsWith<IllegalArgumentException> { DelCommandCodec.encodeWithSlot(utf8, "foo", "bar") }
        val request = AppendCommandCodec.encode(utf8, "k", "v")
        // A request is a RESP array of bulk strings, each prefixed with its length in bytes.
        assertEquals("*3\r\n\$6\r\nAPPEND\r\n\$1\r\nk\r\n\$1\r\nv\r\n", request.data.readString())
    }
}
