/*
 * Integration tests that drive a running server through the client's command functions. Codecs
 * that have no command function are run through the call helper instead, which encodes a request,
 * sends it through the topology and decodes the reply with the client's charset. Each test runs
 * twice through bothProtocols, and its keys carry the family name and the protocol, so the two
 * passes never share keys. Each pass deletes its keys before any assertion, so counts and lengths
 * start from a known state. The keys test also changes a server setting, moves keys to database 1
 * and migrates keys to a second server, and undoes or cleans up each of these.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.generic.DelCommandCodec
import eu.mirovan.rethis.codecs.generic.ExistsCommandCodec
import eu.mirovan.rethis.codecs.hash.HStrlenCommandCodec
import eu.mirovan.rethis.codecs.hash.HValsCommandCodec
import eu.mirovan.rethis.codecs.list.LIndexCommandCodec
import eu.mirovan.rethis.codecs.list.LInsertCommandCodec
import eu.mirovan.rethis.codecs.list.LLenCommandCodec
import eu.mirovan.rethis.codecs.list.LMoveBACommandCodec
import eu.mirovan.rethis.codecs.list.LPopBACommandCodec
import eu.mirovan.rethis.codecs.list.LPopCommandCodec
import eu.mirovan.rethis.codecs.list.LPopCountCommandCodec
import eu.mirovan.rethis.codecs.list.LRangeCommandCodec
import eu.mirovan.rethis.codecs.list.LRemCommandCodec
import eu.mirovan.rethis.codecs.list.LSetCommandCodec
import eu.mirovan.rethis.codecs.list.RPopCommandCodec
import eu.mirovan.rethis.codecs.list.RPopCountCommandCodec
import eu.mirovan.rethis.codecs.list.RPushBACommandCodec
import eu.mirovan.rethis.codecs.list.RPushCommandCodec
import eu.mirovan.rethis.codecs.list.RPushxCommandCodec
import eu.mirovan.rethis.codecs.set.SMisMemberCommandCodec
import eu.mirovan.rethis.codecs.set.SPopBACommandCodec
import eu.mirovan.rethis.codecs.set.SPopCommandCodec
import eu.mirovan.rethis.codecs.set.SPopCountCommandCodec
import eu.mirovan.rethis.codecs.set.SRandMemberBACommandCodec
import eu.mirovan.rethis.codecs.string.AppendCommandCodec
import eu.mirovan.rethis.codecs.string.DecrByCommandCodec
import eu.mirovan.rethis.codecs.string.DecrCommandCodec
import eu.mirovan.rethis.command.generic.migrate
import eu.mirovan.rethis.command.generic.move
import eu.mirovan.rethis.command.generic.objectEncoding
import eu.mirovan.rethis.command.generic.objectFreq
import eu.mirovan.rethis.command.generic.objectIdleTime
import eu.mirovan.rethis.command.generic.objectRefCount
import eu.mirovan.rethis.command.generic.pExpire
import eu.mirovan.rethis.command.generic.pExpireAt
import eu.mirovan.rethis.command.generic.pExpireTime
import eu.mirovan.rethis.command.generic.pTtl
import eu.mirovan.rethis.command.generic.persist
import eu.mirovan.rethis.command.hash.hDel
import eu.mirovan.rethis.command.hash.hExists
import eu.mirovan.rethis.command.list.blMove
import eu.mirovan.rethis.command.list.blMoveBA
import eu.mirovan.rethis.command.list.blPop
import eu.mirovan.rethis.command.list.blmPop
import eu.mirovan.rethis.command.list.brPop
import eu.mirovan.rethis.command.string.mSetNx
import eu.mirovan.rethis.command.string.set
import eu.mirovan.rethis.command.string.setBA
import eu.mirovan.rethis.command.string.setRange
import eu.mirovan.rethis.command.string.strlen
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.shared.request.generic.MigrateKey
import eu.mirovan.rethis.shared.request.generic.MigrateOption
import eu.mirovan.rethis.shared.request.list.LInsertPlace
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.SetOption
import eu.mirovan.rethis.shared.response.common.MPopResult
import eu.mirovan.rethis.shared.response.common.MoveDirection.LEFT
import eu.mirovan.rethis.shared.response.common.MoveDirection.RIGHT
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.RespVer
import kotlinx.io.Buffer
import java.nio.charset.Charset
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/** The strings, keys, hashes, lists and sets families against the standalone server, in RESP2 and RESP3. */
class Fam1FamiliesTest {
    /**
     * Runs the block with V2 and then V3, one after the other, each time inside withClient with a
     * config that sets only the protocol. The block receives the version so that it can build
     * per-pass key names.
     */
    private fun bothProtocols(block: suspend ReThis.(RespVer) -> Unit) {
        for (p in listOf(RespVer.V2, RespVer.V3)) withClient(cfg = ReThisConfig(protocol = p)) { block(p) }
    }

    /** Runs a codec that no command function calls, as a caller would. */
    private suspend fun <T> ReThis.call(request: CommandRequest, decode: (Buffer, Charset) -> T): T =
        decode(topology.handle(request), cfg.charset)

    /**
     * Passes only when the block throws UnexpectedResponseType and the text of its cause, up to
     * the first space, is WRONGTYPE. If there is no cause, the compared value is null and the
     * assertion fails.
     */
    private suspend fun wrongType(block: suspend () -> Any?) =
        assertEquals("WRONGTYPE", assertFailsWith<UnexpectedResponseType> { block() }.cause?.message?.substringBefore(' '))

    @Test
    fun strings() = bothProtocols { p ->
        val (a, b, n, x) = listOf("a", "b", "n", "x").map { "strings:$p:$it" }
        // Deletes leftovers first. A key left by an earlier run would change the APPEND length,
        // the DECR result and the MSETNX outcome below.
        raw("DEL", a, b, n, x)
        val cs = cfg.charset
        // With no options the plain status reply is returned.
        assertEquals("OK", set(a, "he", arrayOf()))
        // APPEND adds "ll" to "he", giving "hell" with length 4.
        assertEquals(4L, call(AppendCommandCodec.encode(cs, a, "ll"), AppendCommandCodec::decode))
        // SETRANGE writes "o!" from offset 4, giving "hello!" with length 6.
        assertEquals(6L, setRange(a, 4, "o!"))
        assertEquals(6L, strlen(a))
        // GET returns the previous value "hello!", and PX gives the key a 10 000 ms expiry.
        assertEquals("hello!", set(a, "v", arrayOf(SetOption.GET, SetOption.PX(10_000))))
        // NX does not write, because the key exists. The test expects an empty string for this
        // case.
        assertEquals("", set(a, "w", arrayOf(SetOption.NX)))
        // XX replaces "v" with the two bytes 0 and -1, and GET returns the old "v" as bytes. That
        // is why strlen reports 2 afterwards.
        assertContentEquals("v".toByteArray(), setBA(a, byteArrayOf(0, -1), arrayOf(SetOption.XX, SetOption.GET)))
        // Without GET, the byte-array variant returns the status text as bytes.
        assertContentEquals("OK".toByteArray(), setBA(b, byteArrayOf(1), arrayOf()))
        assertEquals(2L, strlen(a))
        // DECR on a missing key starts from 0, giving -1. DECRBY 10 then gives -11.
        assertEquals(-1L, call(DecrCommandCodec.encode(cs, n), DecrCommandCodec::decode))
        assertEquals(-11L, call(DecrByCommandCodec.encode(cs, n, 10), DecrByCommandCodec::decode))
        // MSETNX is all or nothing: n already exists, so x is not written either, and its strlen
        // is 0.
        assertFalse(mSetNx(arrayOf(KeyValue(x, "1"), KeyValue(n, "2"))))
        assertEquals(0L, strlen(x))
        assertTrue(mSetNx(arrayOf(KeyValue(x, "1"), KeyValue("$x:2", "2"))))
        // The value in a is not numeric, so the server error reaches the caller as the cause of
        // UnexpectedResponseType.
        assertEquals(
            "ERR value is not an integer or out of range",
            assertFailsWith<UnexpectedResponseType> { call(DecrCommandCodec.encode(cs, a), DecrCommandCodec::decode) }.cause?.message,
        )
        // Also deletes the second key created by the successful MSETNX.
        raw("DEL", a, b, n, x, "$x:2")
    }

    @Test
    fun keys() = bothProtocols { p ->
        val (a, b, m, g, none) = listOf("a", "b", "m", "g", "none").map { "keys:$p:$it" }
        raw("DEL", a, b, m, g)
        raw("SET", a, "value")
        raw("RPUSH", b, "x")
        // EXISTS counts only the keys that exist among the three: a and b, giving 2.
        assertEquals(2L, call(ExistsCommandCodec.encode(cfg.charset, a, b, none), ExistsCommandCodec::decode))
        // The encoding names asserted here are those the server reports for a short string value
        // and for a list.
        assertEquals("embstr", objectEncoding(a))
        assertEquals("quicklist", objectEncoding(b))
        assertNull(objectEncoding(none))
        assertEquals(1L, objectRefCount(a))
        assertNull(objectRefCount(none))
        // The key was just written, so its idle time is expected to be under 5.
        assertTrue(objectIdleTime(a)!! < 5)
        assertNull(objectIdleTime(none))
        // OBJECT FREQ needs an LFU policy; without one the server's error is thrown.
        assertFailsWith<RedisError> { objectFreq(a) }
        // CONFIG GET replies with a map under RESP3 and with a flat name/value array under RESP2.
        // Either way, the value is taken so it can be restored later.
        val policy = (raw("CONFIG", "GET", "maxmemory-policy").let { if (it is RType.Map) it.value.values.first() else (it as RType.Arr).value[1] } as RType.Str).value
        // The finally block restores the saved policy even when an assertion fails, so later tests
        // on the same server see the original setting.
        try {
            raw("CONFIG", "SET", "maxmemory-policy", "allkeys-lfu")
            assertTrue(objectFreq(a) is RType.Num)
            assertNull(objectFreq(none))
        } finally {
            raw("CONFIG", "SET", "maxmemory-policy", policy)
        }
        // The first PEXPIRE sets a timeout. NX then refuses because a timeout already exists, and
        // a missing key always answers false.
        assertTrue(pExpire(a, 10.seconds))
        assertFalse(pExpire(a, 20.seconds, UpdateStrategyOption.NX))
        assertFalse(pExpire(none, 10.seconds))
        // The remaining time is in milliseconds, so it must lie within the 10-second timeout.
        assertTrue(pTtl(a) in 1..10_000)
        // GT succeeds because 30 seconds from now is later than the current 10-second expiry.
        // PEXPIRETIME then returns the same instant as epoch milliseconds.
        val at = Clock.System.now() + 30.seconds
        assertTrue(pExpireAt(a, at, UpdateStrategyOption.GT))
        assertEquals(at.toEpochMilliseconds(), pExpireTime(a))
        // PERSIST removes the timeout once; the second call finds none. Afterwards the TTL is -1
        // (no timeout), while a missing key gives -2.
        assertTrue(persist(a))
        assertFalse(persist(a))
        assertEquals(-1L, pTtl(a))
        assertEquals(-2L, pTtl(none))
        assertEquals(-2L, pExpireTime(none))
        // The key keeps a short timeout in database 1, as the test cannot reach that database to delete it.
        raw("SET", m, "v", "PX", "1000")
        // The first MOVE succeeds. After m is recreated, MOVE fails because database 1 still holds
        // m, and a missing key fails too.
        assertTrue(move(m, 1))
        raw("SET", m, "v")
        assertFalse(move(m, 1))
        assertFalse(move(none, 1))
        raw("SET", g, "v")
        // Migrates to database 0 of the second server with a 1000 ms timeout.
        val host = TestServers.HOST
        val target = TestServers.MIGRATE_TARGET.toLong()
        // A single existing key answers OK, and a missing key answers NOKEY.
        assertEquals("OK", migrate(host, target, MigrateKey.Single(g), 0, 1000))
        assertEquals("NOKEY", migrate(host, target, MigrateKey.Single(none), 0, 1000))
        // Copy keeps a and b on this server, and Replace overwrites any copies already on the
        // target.
        assertEquals("OK", migrate(host, target, MigrateKey.Multiple(listOf(a, b)), 0, 1000, MigrateOption.Copy, MigrateOption.Replace))
        // g was migrated without Copy, so it no longer exists here.
        assertEquals(0L, call(ExistsCommandCodec.encode(cfg.charset, g), ExistsCommandCodec::decode))
        withClient(TestServers.MIGRATE_TARGET) {
            // The target holds a, b and g, so all three are deleted.
            assertEquals(3L, call(DelCommandCodec.encode(cfg.charset, a, b, g), DelCommandCodec::decode))
        }
        // Locally a and b remain because they were copied, and m was recreated after the failed
        // MOVE, giving 3. The missing key adds nothing.
        assertEquals(3L, call(DelCommandCodec.encode(cfg.charset, a, b, m, none), DelCommandCodec::decode))
    }

    @Test
    fun hashes() = bothProtocols { p ->
        val (h, s, none) = listOf("h", "s", "none").map { "hashes:$p:$it" }
        raw("DEL", h, s)
        // Field f2 holds a six-character value, so its HSTRLEN differs from the other fields.
        raw("HSET", h, "f1", "v1", "f2", "value2", "f3", "v3")
        raw("SET", s, "v")
        assertTrue(hExists(h, "f1"))
        assertFalse(hExists(h, "nope"))
        // HSTRLEN returns the 6 characters of "value2", and 0 for a missing field.
        assertEquals(6L, call(HStrlenCommandCodec.encode(cfg.charset, h, "f2"), HStrlenCommandCodec::decode))
        assertEquals(0L, call(HStrlenCommandCodec.encode(cfg.charset, h, "nope"), HStrlenCommandCodec::decode))
        // The assertion expects the values in the order the fields were written.
        assertEquals(listOf("v1", "value2", "v3"), call(HValsCommandCodec.encode(cfg.charset, h), HValsCommandCodec::decode))
        assertEquals(emptyList(), call(HValsCommandCodec.encode(cfg.charset, none), HValsCommandCodec::decode))
        // HDEL counts only the fields it actually removed, f1 and f3, giving 2. A missing key
        // gives 0.
        assertEquals(2L, hDel(h, arrayOf("f1", "f3", "nope")))
        assertEquals(0L, hDel(none, arrayOf("f1")))
        // s holds a string, so a hash command on it fails with WRONGTYPE.
        wrongType { hExists(s, "f") }
        raw("DEL", h, s)
    }

    @Test
    fun lists() = bothProtocols { p ->
        val (l, l2, s, none) = listOf("l", "l2", "s", "none").map { "lists:$p:$it" }
        val cs = cfg.charset
        raw("DEL", l, l2, s)
        raw("SET", s, "v")
        // The list grows to a, b, c, then d, then e. RPUSHX does not create the missing key, so it
        // answers 0.
        assertEquals(3L, call(RPushCommandCodec.encode(cs, l, "a", "b", "c"), RPushCommandCodec::decode))
        assertEquals(4L, call(RPushBACommandCodec.encode(cs, l, "d".toByteArray()), RPushBACommandCodec::decode))
        assertEquals(0L, call(RPushxCommandCodec.encode(cs, none, "x"), RPushxCommandCodec::decode))
        assertEquals(5L, call(RPushxCommandCodec.encode(cs, l, "e"), RPushxCommandCodec::decode))
        assertEquals(5L, call(LLenCommandCodec.encode(cs, l), LLenCommandCodec::decode))
        // Index 1 is "b". Index 99 is out of range, so the result is null.
        assertEquals("b", call(LIndexCommandCodec.encode(cs, l, 1), LIndexCommandCodec::decode))
        assertNull(call(LIndexCommandCodec.encode(cs, l, 99), LIndexCommandCodec::decode))
        // Inserting "bb" before "c" gives a, b, bb, c, d, e with length 6. A missing pivot answers
        // -1.
        assertEquals(6L, call(LInsertCommandCodec.encode(cs, l, LInsertPlace.BEFORE, "c", "bb"), LInsertCommandCodec::decode))
        assertEquals(-1L, call(LInsertCommandCodec.encode(cs, l, LInsertPlace.AFTER, "zz", "x"), LInsertCommandCodec::decode))
        assertEquals("OK", call(LSetCommandCodec.encode(cs, l, 0, "A"), LSetCommandCodec::decode))
        // Count 0 removes every "bb". The list becomes A, b, c, d, e.
        assertEquals(1L, call(LRemCommandCodec.encode(cs, l, 0, "bb"), LRemCommandCodec::decode))
        assertEquals(listOf("A", "b", "c", "d", "e"), call(LRangeCommandCodec.encode(cs, l, 0, -1), LRangeCommandCodec::decode))
        // The pops take A, then b, then [c]. A null count pops a single element, returned as the
        // list [d]. RPOP then takes e, which leaves the list empty and so deletes the key.
        assertEquals("A", call(LPopCommandCodec.encode(cs, l), LPopCommandCodec::decode))
        assertContentEquals("b".toByteArray(), call(LPopBACommandCodec.encode(cs, l), LPopBACommandCodec::decode))
        assertEquals(listOf("c"), call(LPopCountCommandCodec.encode(cs, l, 1), LPopCountCommandCodec::decode))
        assertEquals(listOf("d"), call(LPopCountCommandCodec.encode(cs, l, null), LPopCountCommandCodec::decode))
        assertEquals("e", call(RPopCommandCodec.encode(cs, l), RPopCommandCodec::decode))
        raw("RPUSH", l, "a", "b", "c")
        // The count pop from the right returns c then b. The null count returns [a].
        assertEquals(listOf("c", "b"), call(RPopCountCommandCodec.encode(cs, l, 2), RPopCountCommandCodec::decode))
        assertEquals(listOf("a"), call(RPopCountCommandCodec.encode(cs, l, null), RPopCountCommandCodec::decode))
        // The list is gone: every pop of it answers null or nothing.
        assertNull(call(LPopCommandCodec.encode(cs, l), LPopCommandCodec::decode))
        assertNull(call(LPopBACommandCodec.encode(cs, l), LPopBACommandCodec::decode))
        assertNull(call(RPopCommandCodec.encode(cs, l), RPopCommandCodec::decode))
        // Popping a missing key with a count, or with a null count, yields an empty list.
        assertEquals(emptyList(), call(LPopCountCommandCodec.encode(cs, l, 2), LPopCountCommandCodec::decode))
        assertEquals(emptyList(), call(RPopCountCommandCodec.encode(cs, l, 2), RPopCountCommandCodec::decode))
        assertEquals(emptyList(), call(RPopCountCommandCodec.encode(cs, l, null), RPopCountCommandCodec::decode))
        raw("RPUSH", l, "a", "b", "c", "d", "e")
        // LMOVE takes "a" from the left of l and pushes it on the right of l2. Now l is b, c, d, e
        // and l2 is a.
        assertContentEquals("a".toByteArray(), call(LMoveBACommandCodec.encode(cs, l, l2, LEFT, RIGHT), LMoveBACommandCodec::decode))
        assertNull(call(LMoveBACommandCodec.encode(cs, none, l2, LEFT, RIGHT), LMoveBACommandCodec::decode))
        // BLPOP skips the missing first key and pops "b" from l. BRPOP then pops "e", leaving c,
        // d.
        assertEquals(PopResult(l, "b"), blPop(arrayOf(none, l), 0.1))
        assertEquals(PopResult(l, "e"), brPop(arrayOf(none, l), 0.1))
        // Moves "a" from the right of l2 to the left of l, giving a, c, d. Then moves "d" from l
        // to l2.
        assertEquals("a", blMove(l2, l, RIGHT, LEFT, 0.1))
        assertContentEquals("d".toByteArray(), blMoveBA(l, l2, RIGHT, LEFT, 0.1))
        // BLMPOP takes up to 5 elements from the left of the first non-empty key, here a and c, so
        // l is emptied. Without a count, only one element, d, is taken from l2.
        assertEquals(listOf(MPopResult(l, "a"), MPopResult(l, "c")), blmPop(0.1, arrayOf(none, l), LEFT, 5))
        assertEquals(listOf(MPopResult(l2, "d")), blmPop(0.1, arrayOf(l2), RIGHT))
        // Every key is empty now, so each blocking command waits out its timeout.
        assertNull(blPop(arrayOf(none, l), 0.1))
        assertNull(brPop(arrayOf(none), 0.1))
        assertNull(blMove(none, l, RIGHT, LEFT, 0.1))
        assertNull(blMoveBA(none, l, RIGHT, LEFT, 0.1))
        assertNull(blmPop(0.1, arrayOf(none, l2), LEFT, 2))
        // LSET on a missing key gets the server error as the cause.
        assertEquals(
            "ERR no such key",
            assertFailsWith<UnexpectedResponseType> { call(LSetCommandCodec.encode(cs, none, 0, "x"), LSetCommandCodec::decode) }.cause?.message,
        )
        // LLEN on the string key fails with WRONGTYPE.
        wrongType { call(LLenCommandCodec.encode(cs, s), LLenCommandCodec::decode) }
        raw("DEL", s)
    }

    @Test
    fun sets() = bothProtocols { p ->
        val (st, s, none) = listOf("st", "s", "none").map { "sets:$p:$it" }
        val cs = cfg.charset
        raw("DEL", st, s)
        raw("SET", s, "v")
        raw("SADD", st, "a", "b", "c", "d")
        // SMISMEMBER answers one flag per member, in request order. A missing key answers false
        // for every member.
        assertEquals(listOf(true, false, true), call(SMisMemberCommandCodec.encode(cs, st, "a", "zz", "d"), SMisMemberCommandCodec::decode))
        assertEquals(listOf(false), call(SMisMemberCommandCodec.encode(cs, none, "a"), SMisMemberCommandCodec::decode))
        val members = setOf("a", "b", "c", "d")
        // SRANDMEMBER does not remove anything, so all four members remain for the pops below.
        assertTrue(String(call(SRandMemberBACommandCodec.encode(cs, st), SRandMemberBACommandCodec::decode)!!) in members)
        assertNull(call(SRandMemberBACommandCodec.encode(cs, none), SRandMemberBACommandCodec::decode))
        // These four pops remove members from st, and their union must equal all four members. The
        // last pop asks for 5, more than can remain, so it takes whatever is left.
        val first = call(SPopCommandCodec.encode(cs, st), SPopCommandCodec::decode)!!
        val second = String(call(SPopBACommandCodec.encode(cs, st), SPopBACommandCodec::decode)!!)
        val third = call(SPopCountCommandCodec.encode(cs, st, null), SPopCountCommandCodec::decode)
        val rest = call(SPopCountCommandCodec.encode(cs, st, 5), SPopCountCommandCodec::decode)
        assertEquals(members, setOf(first, second) + third + rest)
        // Every pop variant on a missing key answers null or an empty set.
        assertNull(call(SPopCommandCodec.encode(cs, none), SPopCommandCodec::decode))
        assertNull(call(SPopBACommandCodec.encode(cs, none), SPopBACommandCodec::decode))
        assertEquals(emptySet(), call(SPopCountCommandCodec.encode(cs, none, 2), SPopCountCommandCodec::decode))
        assertEquals(emptySet(), call(SPopCountCommandCodec.encode(cs, none, null), SPopCountCommandCodec::decode))
        // SPOP on the string key fails with WRONGTYPE.
        wrongType { call(SPopCommandCodec.encode(cs, s), SPopCommandCodec::decode) }
        raw("DEL", s)
    }
}
