/*
 * Integration tests that run the sorted set, stream, pub/sub and scripting commands against a live
 * server, once for RESP2 and once for RESP3. Each test loops over the protocols and runs its body
 * in withClient, so every command is sent once per protocol. Fixture keys are deleted first so
 * that both passes start from the same state. Commands go either through a codec's encode, then
 * topology.handle, then the codec's decode with the config charset, or through the higher level
 * command functions. Server errors surface as UnexpectedResponseType with the server text in its
 * cause, except where a RedisError is thrown directly.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.pubsub.SPublishCommandCodec
import eu.mirovan.rethis.codecs.scripting.FcallRoCommandCodec
import eu.mirovan.rethis.codecs.scripting.FunctionDeleteCommandCodec
import eu.mirovan.rethis.codecs.scripting.FunctionFlushCommandCodec
import eu.mirovan.rethis.codecs.scripting.FunctionKillCommandCodec
import eu.mirovan.rethis.codecs.scripting.ScriptKillCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZAddBACommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZAddCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZCardCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZCountCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZDiffStoreCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZRandMemberCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZRandMemberCountCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZRandMemberWithScoresCommandCodec
import eu.mirovan.rethis.codecs.stream.XAckCommandCodec
import eu.mirovan.rethis.codecs.stream.XDelCommandCodec
import eu.mirovan.rethis.codecs.stream.XGroupCreateCommandCodec
import eu.mirovan.rethis.codecs.stream.XGroupCreateConsumerCommandCodec
import eu.mirovan.rethis.codecs.stream.XGroupDelConsumerCommandCodec
import eu.mirovan.rethis.codecs.stream.XGroupDestroyCommandCodec
import eu.mirovan.rethis.command.pubsub.pUnsubscribe
import eu.mirovan.rethis.command.pubsub.pubSubNumSub
import eu.mirovan.rethis.command.pubsub.pubSubShardChannels
import eu.mirovan.rethis.command.pubsub.pubSubShardNumSub
import eu.mirovan.rethis.command.scripting.eval
import eu.mirovan.rethis.command.scripting.evalRo
import eu.mirovan.rethis.command.scripting.evalSha
import eu.mirovan.rethis.command.scripting.evalShaRo
import eu.mirovan.rethis.command.scripting.fcall
import eu.mirovan.rethis.command.scripting.functionLoad
import eu.mirovan.rethis.command.scripting.functionRestore
import eu.mirovan.rethis.command.scripting.functionStats
import eu.mirovan.rethis.command.scripting.scriptDebug
import eu.mirovan.rethis.command.scripting.scriptExists
import eu.mirovan.rethis.command.sortedset.zInterCard
import eu.mirovan.rethis.command.sortedset.zInterStore
import eu.mirovan.rethis.command.sortedset.zLexCount
import eu.mirovan.rethis.command.sortedset.zMPop
import eu.mirovan.rethis.command.sortedset.zMScore
import eu.mirovan.rethis.command.sortedset.zRemRangeByLex
import eu.mirovan.rethis.command.sortedset.zRemRangeByRank
import eu.mirovan.rethis.command.sortedset.zRemRangeByScore
import eu.mirovan.rethis.command.sortedset.zRevRank
import eu.mirovan.rethis.shared.decoders.general.BulkByteArrayDecoder
import eu.mirovan.rethis.shared.request.common.FlushType
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.shared.request.scripting.FunctionRestoreOption
import eu.mirovan.rethis.shared.request.scripting.ScriptDebugMode
import eu.mirovan.rethis.shared.request.sortedset.ZAggregate
import eu.mirovan.rethis.shared.request.sortedset.ZPopCommonOption
import eu.mirovan.rethis.shared.request.stream.XId
import eu.mirovan.rethis.shared.response.common.MPopResult
import eu.mirovan.rethis.shared.response.common.PubSubNumEntry
import eu.mirovan.rethis.shared.response.sortedset.ZMember
import eu.mirovan.rethis.shared.response.sortedset.ZMemberBA
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.RespVer
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.io.Buffer

class Fam2FamiliesTest {
    /**
     * Every test runs its body once per entry, so both reply shapes are checked; assertions whose
     * replies differ by protocol branch on the current one.
     */
    private val protocols = listOf(RespVer.V2, RespVer.V3)
    /**
     * The exact text the server returns when a command hits a key of another type; it is compared
     * with the cause of UnexpectedResponseType.
     */
    private val wrongType = "WRONGTYPE Operation against a key holding the wrong kind of value"

    @Test
    fun sortedSets() {
        for (protocol in protocols) withClient(cfg = ReThisConfig(protocol = protocol)) {
            // Kotlin lists supply component1 to component5, so exactly five names can be
            // destructured here.
            val (k, k2, d, d2, lex) = listOf("sortedset:a", "sortedset:b", "sortedset:d", "sortedset:e", "sortedset:lex")
            // Clearing the keys, including those left by the previous protocol pass, makes the
            // expected counts below hold on both passes.
            raw("DEL", k, k2, d, d2, lex, "sortedset:s")
            // A string key, used at the end to provoke WRONGTYPE.
            raw("SET", "sortedset:s", "x")
            // All scores are equal, so lex range commands see these members in the order a, b, c.
            raw("ZADD", lex, "0", "a", "0", "b", "0", "c")
            // k starts as a=1, b=2, c=3, d=4, and all four members are new.
            assertEquals(4L, ZAddCommandCodec.decode(topology.handle(ZAddCommandCodec.encode(cfg.charset, k, ZMember(1.0, "a"), ZMember(2.0, "b"), ZMember(3.0, "c"), ZMember(4.0, "d"), condition = null, comparison = null, change = null)), cfg.charset))
            // XX GT CH: only d's score rises; c's lower score is refused.
            assertEquals(1L, ZAddCommandCodec.decode(topology.handle(ZAddCommandCodec.encode(cfg.charset, k, ZMember(5.0, "d"), ZMember(1.0, "c"), condition = UpdateStrategyOption.XX, comparison = UpdateStrategyOption.GT, change = true)), cfg.charset))
            // NX with CH counts both new members of k2: a at 1 and a raw byte array member at 9.
            assertEquals(2L, ZAddBACommandCodec.decode(topology.handle(ZAddBACommandCodec.encode(cfg.charset, k2, ZMemberBA(1.0, "a".toByteArray()), ZMemberBA(9.0, byteArrayOf(0, -1)), condition = UpdateStrategyOption.NX, comparison = null, change = true)), cfg.charset))
            // The update of d kept the count at 4.
            assertEquals(4L, ZCardCommandCodec.decode(topology.handle(ZCardCommandCodec.encode(cfg.charset, k)), cfg.charset))
            // A missing key counts as empty rather than failing.
            assertEquals(0L, ZCardCommandCodec.decode(topology.handle(ZCardCommandCodec.encode(cfg.charset, "sortedset:none")), cfg.charset))
            // Scores 2 through 5 inclusive hold b=2, c=3 and d=5.
            assertEquals(3L, ZCountCommandCodec.decode(topology.handle(ZCountCommandCodec.encode(cfg.charset, k, 2.0, 5.0)), cfg.charset))
            // The members of k that are not in k2 are b, c and d, stored in d with their scores 2,
            // 3 and 5.
            assertEquals(3L, ZDiffStoreCommandCodec.decode(topology.handle(ZDiffStoreCommandCodec.encode(cfg.charset, d, k, k2)), cfg.charset))
            // k and d share b, c and d; a limit of 2 stops the count at 2.
            assertEquals(3L, zInterCard(arrayOf(k, d)))
            assertEquals(2L, zInterCard(arrayOf(k, d), limit = 2))
            // Weights 2 and 3 with MAX give b=max(4,6)=6, c=max(6,9)=9 and d=max(10,15)=15.
            assertEquals(3L, zInterStore(d2, arrayOf(k, d), listOf(2, 3), ZAggregate.MAX))
            // RESP2 sends the score of d as a bulk string, RESP3 sends it as a double.
            val fifteen = if (protocol == RespVer.V2) RType.Str("15") else RType.Dbl(15.0)
            // The missing member a gives a null entry in its request position.
            assertEquals(listOf(fifteen, RType.Null), zMScore(d2, arrayOf("d", "a")))
            // From [b inclusive to the end gives b and c.
            assertEquals(2L, zLexCount(lex, "[b", "+"))
            // A single random member of k must be one of its four names.
            assertTrue(ZRandMemberCommandCodec.decode(topology.handle(ZRandMemberCommandCodec.encode(cfg.charset, k)), cfg.charset) in "abcd".map { "$it" })
            // A missing key decodes to null.
            assertEquals(null, ZRandMemberCommandCodec.decode(topology.handle(ZRandMemberCommandCodec.encode(cfg.charset, "$k:none")), cfg.charset))
            // A positive count of 4 equals the size, so every distinct member comes back in any
            // order, hence the set comparison.
            assertEquals(setOf("a", "b", "c", "d"), ZRandMemberCountCommandCodec.decode(topology.handle(ZRandMemberCountCommandCodec.encode(cfg.charset, k, 4)), cfg.charset).toSet())
            // RESP2 gives member, score, member, score; RESP3 one [member, score] pair each.
            assertEquals(if (protocol == RespVer.V2) 4 else 2, ZRandMemberWithScoresCommandCodec.decode(topology.handle(ZRandMemberWithScoresCommandCodec.encode(cfg.charset, k, 2, true)), cfg.charset).size)
            // Ordered from high to low as d, c, b, a, member a has reverse rank 3; an absent
            // member gives null.
            assertEquals(3L, zRevRank(k, "a"))
            assertNull(zRevRank(k, "none"))
            // The empty key is skipped, and the two lowest members of k, a=1 and b=2, are popped
            // and removed from k.
            assertEquals(listOf(MPopResult(k, "a", 1.0), MPopResult(k, "b", 2.0)), zMPop(ZPopCommonOption.MIN, arrayOf("sortedset:none", k), count = 2))
            // When no listed key holds members, the result is an empty list.
            assertEquals(emptyList(), zMPop(ZPopCommonOption.MAX, arrayOf("sortedset:none")))
            // This removes the members below b, which is only a, and leaves b and c.
            assertEquals(1L, zRemRangeByLex(lex, "-", "(b"))
            // d holds b, c and d; ranks 0 and 1 remove b and c.
            assertEquals(2L, zRemRangeByRank(d, 0, 1))
            // k2 holds a at 1 and the byte member at 9; only a lies in the range 0 to 1.5.
            assertEquals(1L, zRemRangeByScore(k2, 0.0, 1.5))
            assertEquals(wrongType, assertFailsWith<UnexpectedResponseType> { zRemRangeByScore("sortedset:s", 0.0, 1.0) }.cause?.message)
        }
    }

    @Test
    fun streams() {
        for (protocol in protocols) withClient(cfg = ReThisConfig(protocol = protocol)) {
            // Each pass deletes and rebuilds the stream, so ids and counts repeat exactly.
            val s = "stream:a"
            raw("DEL", s, "stream:b", "stream:s")
            // A string key, used to provoke WRONGTYPE on XACK.
            raw("SET", "stream:s", "x")
            // The explicit ids 1-1 and 2-1 make the later acknowledge and delete counts exact.
            raw("XADD", s, "1-1", "f", "1")
            raw("XADD", s, "2-1", "f", "2")
            // Group g starts from id 0, so both entries are new to it.
            assertTrue(XGroupCreateCommandCodec.decode(topology.handle(XGroupCreateCommandCodec.encode(cfg.charset, s, "g", XId.Id("0"), null, null)), cfg.charset))
            // stream:b was just deleted, yet creation succeeds with true passed here; the next
            // call passes null there and fails on a missing key.
            assertTrue(XGroupCreateCommandCodec.decode(topology.handle(XGroupCreateCommandCodec.encode(cfg.charset, "stream:b", "g", XId.LastEntry, true, 0)), cfg.charset))
            assertTrue(assertFailsWith<UnexpectedResponseType> {
                XGroupCreateCommandCodec.decode(topology.handle(XGroupCreateCommandCodec.encode(cfg.charset, "stream:none", "g", XId.LastEntry, null, null)), cfg.charset)
            }.cause!!.message!!.startsWith("ERR The XGROUP subcommand requires the key to exist"))
            // Creating c1 returns 1; the repeat returns 0 because c1 already exists.
            assertEquals(1L, XGroupCreateConsumerCommandCodec.decode(topology.handle(XGroupCreateConsumerCommandCodec.encode(cfg.charset, s, "g", "c1")), cfg.charset))
            assertEquals(0L, XGroupCreateConsumerCommandCodec.decode(topology.handle(XGroupCreateConsumerCommandCodec.encode(cfg.charset, s, "g", "c1")), cfg.charset))
            // Reading as c2 with > delivers 1-1 and 2-1, which become pending for c2.
            raw("XREADGROUP", "GROUP", "g", "c2", "STREAMS", s, ">")
            // Only 1-1 is pending, so 9-9 is not counted.
            assertEquals(1L, XAckCommandCodec.decode(topology.handle(XAckCommandCodec.encode(cfg.charset, s, "g", "1-1", "9-9")), cfg.charset))
            assertEquals(wrongType, assertFailsWith<UnexpectedResponseType> {
                XAckCommandCodec.decode(topology.handle(XAckCommandCodec.encode(cfg.charset, "stream:s", "g", "1-1")), cfg.charset)
            }.cause?.message)
            // Only 1-1 exists in the stream, so one entry is deleted.
            assertEquals(1L, XDelCommandCodec.decode(topology.handle(XDelCommandCodec.encode(cfg.charset, s, "1-1", "9-9")), cfg.charset))
            // c2 still holds 2-1 unacknowledged; c1 holds nothing.
            assertEquals(1L, XGroupDelConsumerCommandCodec.decode(topology.handle(XGroupDelConsumerCommandCodec.encode(cfg.charset, s, "g", "c2")), cfg.charset))
            assertEquals(0L, XGroupDelConsumerCommandCodec.decode(topology.handle(XGroupDelConsumerCommandCodec.encode(cfg.charset, s, "g", "c1")), cfg.charset))
            // Destroying g returns 1; a second destroy finds no group and returns 0.
            assertEquals(1L, XGroupDestroyCommandCodec.decode(topology.handle(XGroupDestroyCommandCodec.encode(cfg.charset, s, "g")), cfg.charset))
            assertEquals(0L, XGroupDestroyCommandCodec.decode(topology.handle(XGroupDestroyCommandCodec.encode(cfg.charset, s, "g")), cfg.charset))
        }
    }

    @Test
    fun pubSub() {
        // Two plain connections stay subscribed, so the counts are not all zero.
        val subscribers = listOf(listOf("SUBSCRIBE", "pubsub:ch"), listOf("SSUBSCRIBE", "pubsub:shard")).map { words ->
            Socket(TestServers.HOST, TestServers.STANDALONE).apply {
                // This writes a two-element RESP array by hand; for SUBSCRIBE pubsub:ch it is *2,
                // then $9 SUBSCRIBE, then $9 pubsub:ch, each line ending in CRLF. In the Kotlin
                // string, the first $ of $$ is literal and the second starts the length template.
                getOutputStream().write(("*2\r\n" + words.joinToString("") { "$${it.length}\r\n$it\r\n" }).toByteArray())
                // Reading the confirmation blocks until the server has registered the
                // subscription, so the counts below see it.
                getInputStream().read(ByteArray(256))
            }
        }
        // The finally block closes both sockets even when an assertion fails, which ends their
        // subscriptions.
        try {
            for (protocol in protocols) withClient(cfg = ReThisConfig(protocol = protocol)) {
                // Only the SSUBSCRIBE socket listens on pubsub:shard, giving one receiver; nobody
                // listens on pubsub:none.
                assertEquals(1L, SPublishCommandCodec.decode(topology.handle(SPublishCommandCodec.encode(cfg.charset, "pubsub:shard", "hi")), cfg.charset))
                assertEquals(0L, SPublishCommandCodec.decode(topology.handle(SPublishCommandCodec.encode(cfg.charset, "pubsub:none", "hi")), cfg.charset))
                // Entries come back in request order, with 0 for a channel that nobody joined.
                assertEquals(listOf(PubSubNumEntry("pubsub:ch", 1), PubSubNumEntry("pubsub:none", 0)), pubSubNumSub(arrayOf("pubsub:ch", "pubsub:none")))
                // Only shard channels match, so pubsub:ch, joined with plain SUBSCRIBE, is left
                // out.
                assertEquals(listOf("pubsub:shard"), pubSubShardChannels("pubsub:*"))
                assertEquals(listOf(PubSubNumEntry("pubsub:shard", 1), PubSubNumEntry("pubsub:none", 0)), pubSubShardNumSub(arrayOf("pubsub:shard", "pubsub:none")))
                // Each command after PUNSUBSCRIBE gets its own reply, not one left over from it.
                pUnsubscribe(arrayOf("pubsub:p*"))
                assertEquals(RType.Str("one"), raw("ECHO", "one"))
                pUnsubscribe(arrayOf("pubsub:p*", "pubsub:q*"))
                assertEquals(RType.Str("several"), raw("ECHO", "several"))
            }
        } finally {
            subscribers.forEach { it.close() }
        }
    }

    @Test
    fun scripting() {
        // fam2f echoes its first argument; fam2ro returns its first key and carries the no-writes
        // flag, which FCALL_RO requires.
        val lib = "#!lua name=fam2lib\nredis.register_function('fam2f', function(keys, args) return args[1] end)\n" +
            "redis.register_function{function_name='fam2ro', callback=function(keys, args) return keys[1] end, flags={'no-writes'}}"
        for (protocol in protocols) withClient(cfg = ReThisConfig(protocol = protocol)) {
            // SCRIPT LOAD returns the SHA1 of the script, which the evalSha calls below reuse.
            val sha = (raw("SCRIPT", "LOAD", "return ARGV[1]") as RType.Str).value
            // A Lua table becomes an array and the Lua number 3 becomes an integer.
            assertEquals(RType.Arr(listOf(RType.Str("scripting:k"), RType.Str("v"), RType.Num(3))), eval("return {KEYS[1], ARGV[1], 3}", "scripting:k", arg = listOf("v")))
            assertEquals(RType.Str("w"), evalRo("return ARGV[1]", "scripting:k", arg = listOf("w")))
            assertEquals(RType.Str("x"), evalSha(sha, arg = listOf("x")))
            assertEquals(RType.Str("y"), evalShaRo(sha, "scripting:k", arg = listOf("y")))
            // Forty zeros have the length of a SHA1 but name no loaded script.
            assertEquals(listOf(true, false), scriptExists(sha, "0".repeat(40)))
            // Unlike the other failures, this one is thrown as RedisError with the server text in
            // its own message.
            assertTrue(assertFailsWith<RedisError> { evalSha("0".repeat(40), arg = listOf()) }.message!!.startsWith("NOSCRIPT"))
            assertTrue(scriptDebug(ScriptDebugMode.NO))
            // Nothing runs, so both kills answer NOTBUSY.
            assertTrue(assertFailsWith<UnexpectedResponseType> { ScriptKillCommandCodec.decode(topology.handle(ScriptKillCommandCodec.encode(cfg.charset)), cfg.charset) }.cause!!.message!!.startsWith("NOTBUSY"))
            assertTrue(assertFailsWith<UnexpectedResponseType> { FunctionKillCommandCodec.decode(topology.handle(FunctionKillCommandCodec.encode(cfg.charset)), cfg.charset) }.cause!!.message!!.startsWith("NOTBUSY"))

            // replace = true lets this load succeed on the second protocol pass, when fam2lib may
            // already exist, and the call returns the library name.
            assertEquals("fam2lib", functionLoad(lib, replace = true))
            assertEquals("ERR Library 'fam2lib' already exists", assertFailsWith<UnexpectedResponseType> { functionLoad(lib) }.cause?.message)
            assertEquals(RType.Str("x"), fcall("fam2f", arg = listOf("x")))
            assertEquals(RType.Str("scripting:k"), FcallRoCommandCodec.decode(topology.handle(FcallRoCommandCodec.encode(cfg.charset, "fam2ro", "scripting:k", arg = listOf())), cfg.charset))
            // Dropping engines leaves only running_script, which is null while nothing runs.
            assertEquals(mapOf("running_script" to RType.Null), functionStats().filterKeys { it != "engines" })
            // FUNCTION DUMP is sent as a hand-built RESP array of two bulk strings through
            // topology.handle; the reply is checked to be a bulk string and read as raw bytes.
            val dump = Buffer().apply { writeArrayHeader(2); writeBulkString("FUNCTION".toByteArray()); writeBulkString("DUMP".toByteArray()) }
                .let { topology.handle(CommandRequest(it, RedisOperation.READ, false, "FUNCTION DUMP")) }
                .let { BulkByteArrayDecoder.decode(it, cfg.charset, it.parseCode(RespCode.BULK)) }
            // Deleting the library first lets the plain restore add it back; the REPLACE restore
            // then succeeds even though it exists.
            assertTrue(FunctionDeleteCommandCodec.decode(topology.handle(FunctionDeleteCommandCodec.encode(cfg.charset, "fam2lib")), cfg.charset))
            assertTrue(functionRestore(dump))
            assertTrue(functionRestore(dump, FunctionRestoreOption.REPLACE))
            // This removes fam2lib so that the next pass starts without it.
            assertTrue(FunctionDeleteCommandCodec.decode(topology.handle(FunctionDeleteCommandCodec.encode(cfg.charset, "fam2lib")), cfg.charset))
        }
        // FUNCTION FLUSH drops every library of a server, so it runs on a server of its own.
        val port = 18120
        // An empty value for --save turns off snapshots, and the server output is discarded.
        val process = ProcessBuilder("redis-server", "--port", "$port", "--save", "", "--bind", TestServers.HOST)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // A fixed wait gives the new server time to start listening before the first
            // connection.
            Thread.sleep(300)
            // Each pass loads lib without replace; this works on the second pass only because the
            // flush of the first pass removed it.
            for (protocol in protocols) withClient(port, ReThisConfig(protocol = protocol)) {
                functionLoad(lib)
                assertTrue(FunctionFlushCommandCodec.decode(topology.handle(FunctionFlushCommandCodec.encode(cfg.charset, FlushType.SYNC)), cfg.charset))
                // FUNCTION LIST on a server with no libraries is an empty array.
                assertEquals(RType.Arr(emptyList()), raw("FUNCTION", "LIST"))
            }
        } finally {
            // The server process is stopped even when an assertion fails.
            process.destroy()
        }
    }
}
