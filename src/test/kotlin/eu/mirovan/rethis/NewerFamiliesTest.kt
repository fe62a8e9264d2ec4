/*
 * Checks the client's JSON, search alias and dictionary, vector set, hash field expiry, MSETEX,
 * ZREVRANK WITHSCORE, stream, CLIENT and cluster commands against TestServers.STAND_IN. each runs
 * every test over RESP2 and then RESP3 and passes the protocol to the body, so assertions can
 * branch where reply shapes differ. Steps either wrap topology.handle in a codec's encode and
 * decode or call the command extensions, while raw sets up data. Typed codecs report failures as
 * UnexpectedResponseType carrying the server error as cause, while codecs that return RType throw
 * RedisError directly.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.cluster.ClusterMigrationCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterMyShardIdCommandCodec
import eu.mirovan.rethis.codecs.connection.ClientNoTouchCommandCodec
import eu.mirovan.rethis.codecs.connection.ClientSetInfoCommandCodec
import eu.mirovan.rethis.codecs.hash.HTtlCommandCodec
import eu.mirovan.rethis.codecs.json.JsonObjKeysCommandCodec
import eu.mirovan.rethis.codecs.json.JsonObjLenCommandCodec
import eu.mirovan.rethis.codecs.json.JsonRespCommandCodec
import eu.mirovan.rethis.codecs.json.JsonStrAppendCommandCodec
import eu.mirovan.rethis.codecs.search.FtAliasAddCommandCodec
import eu.mirovan.rethis.codecs.search.FtAliasDelCommandCodec
import eu.mirovan.rethis.codecs.search.FtAliasUpdateCommandCodec
import eu.mirovan.rethis.codecs.search.FtCreateCommandCodec
import eu.mirovan.rethis.codecs.search.FtDictAddCommandCodec
import eu.mirovan.rethis.codecs.search.FtDictDelCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZAddCommandCodec
import eu.mirovan.rethis.codecs.stream.XAckDelCommandCodec
import eu.mirovan.rethis.codecs.stream.XCfgSetCommandCodec
import eu.mirovan.rethis.codecs.stream.XDelExCommandCodec
import eu.mirovan.rethis.command.cluster.clusterSlotStats
import eu.mirovan.rethis.command.cluster.clusterSyncSlots
import eu.mirovan.rethis.command.hash.hExpire
import eu.mirovan.rethis.command.hash.hExpireAt
import eu.mirovan.rethis.command.hash.hExpireTime
import eu.mirovan.rethis.command.hash.hPExpire
import eu.mirovan.rethis.command.hash.hPExpireAt
import eu.mirovan.rethis.command.hash.hPExpireTime
import eu.mirovan.rethis.command.hash.hPersist
import eu.mirovan.rethis.command.hash.hPttl
import eu.mirovan.rethis.command.json.jsonStrLen
import eu.mirovan.rethis.command.json.jsonToggle
import eu.mirovan.rethis.command.json.jsonType
import eu.mirovan.rethis.command.sortedset.zRevRankWithScore
import eu.mirovan.rethis.command.string.mSetEx
import eu.mirovan.rethis.command.vector.vAdd
import eu.mirovan.rethis.shared.request.cluster.ClusterMigrationOption
import eu.mirovan.rethis.shared.request.cluster.ClusterSlotStatsFilter
import eu.mirovan.rethis.shared.request.cluster.ClusterSyncSlotsOption
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.shared.request.connection.ClientNoTouchMode
import eu.mirovan.rethis.shared.request.connection.ClientSetInfoAttribute
import eu.mirovan.rethis.shared.request.stream.XKeepRefMode
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.MSetExOption
import eu.mirovan.rethis.shared.request.vector.VAddInput
import eu.mirovan.rethis.shared.request.vector.VAddOption
import eu.mirovan.rethis.shared.response.sortedset.ZMember
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.RespVer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The families that Debian's Redis 7.0 lacks, run against the stand-in in stubs/. */
class NewerFamiliesTest {
    /**
     * Both passes hit one server, so tests either delete their keys first or pick names that
     * differ per pass.
     */
    private fun each(block: suspend ReThis.(RespVer) -> Unit) {
        for (protocol in listOf(RespVer.V2, RespVer.V3)) withClient(TestServers.STAND_IN, ReThisConfig(protocol = protocol)) { block(protocol) }
    }

    /**
     * Builds a list of simple string replies for writing expected RType values.
     */
    private fun s(vararg values: String) = values.map { RType.Str(it) }

    /**
     * The document is rewritten each pass, and the steps then edit it in sequence. STRAPPEND makes
     * s "abcd", and the two TOGGLEs turn b false and then true again, which JSON.RESP later shows
     * as "true". Paths starting with a dot answer a single value, while $ paths answer an array of
     * matches.
     */
    @Test
    fun json() = each { protocol ->
        val k = "json:a"
        raw("JSON.SET", k, "$", """{"s":"ab","b":true,"o":{"x":1,"y":[2.5,null]}}""")
        // RESP3 wraps even a legacy path's type in an array.
        fun typed(t: RType) = if (protocol == RespVer.V3) RType.Arr(listOf(t)) else t
        assertEquals(typed(RType.Str("object")), jsonType(k))
        // $.o.x already answers an array of type names in RESP2, and typed adds the extra RESP3
        // level on top of it.
        assertEquals(typed(RType.Arr(s("integer"))), jsonType(k, "$.o.x"))
        // The appended value is JSON text, hence the quotes; ab plus cd gives length 4.
        assertEquals(4L, JsonStrAppendCommandCodec.decode(topology.handle(JsonStrAppendCommandCodec.encode(cfg.charset, k, "\"cd\"", ".s")), cfg.charset))
        assertEquals(4L, jsonStrLen(k, ".s"))
        assertEquals(RType.Str("false"), jsonToggle(k, ".b"))
        // The $ form answers an array holding the new value as an integer, 1 for true.
        assertEquals(RType.Arr(listOf(RType.Num(1))), jsonToggle(k, "$.b"))
        assertEquals(listOf("s", "b", "o"), JsonObjKeysCommandCodec.decode(topology.handle(JsonObjKeysCommandCodec.encode(cfg.charset, k, null)), cfg.charset))
        assertEquals(listOf("x", "y"), JsonObjKeysCommandCodec.decode(topology.handle(JsonObjKeysCommandCodec.encode(cfg.charset, k, ".o")), cfg.charset))
        assertEquals(RType.Num(3), JsonObjLenCommandCodec.decode(topology.handle(JsonObjLenCommandCodec.encode(cfg.charset, k, null)), cfg.charset))
        assertEquals(RType.Arr(listOf(RType.Num(2))), JsonObjLenCommandCodec.decode(topology.handle(JsonObjLenCommandCodec.encode(cfg.charset, k, "$.o")), cfg.charset))
        // The expected JSON.RESP shape of o: an object starts with "{" followed by key/value
        // pairs, and an array starts with "[". The integer 1 comes back as a number, the float 2.5
        // as text and null as Null.
        val o = RType.Arr(s("{", "x") + RType.Num(1) + RType.Str("y") + RType.Arr(s("[", "2.5") + RType.Null))
        assertEquals(s("{", "s", "abcd", "b", "true", "o") + o, JsonRespCommandCodec.decode(topology.handle(JsonRespCommandCodec.encode(cfg.charset, k, null)), cfg.charset))
        // A dotted path answers the bare array, whose elements the decoder returns as a list.
        assertEquals(o.value, JsonRespCommandCodec.decode(topology.handle(JsonRespCommandCodec.encode(cfg.charset, k, ".o")), cfg.charset))
        // Without a path, the root object is measured, which the server refuses as the wrong type.
        val error = assertFailsWith<UnexpectedResponseType> { jsonStrLen(k) }.cause!!.message!!
        assertEquals("WRONGTYPE wrong type of path value - expected string but found object", error)
    }

    @Test
    fun searchDictionariesAndAliases() = each {
        // Nothing here drops the indexes or the dictionary, so a name built from nanoTime keeps
        // each pass apart.
        val id = "search:${System.nanoTime()}"
        for (index in listOf("$id:1", "$id:2")) {
            assertEquals("OK", FtCreateCommandCodec.decode(topology.handle(FtCreateCommandCodec.encode(cfg.charset, index, "ON", "HASH", "SCHEMA", "t", "TEXT")), cfg.charset))
        }
        assertEquals("OK", FtAliasAddCommandCodec.decode(topology.handle(FtAliasAddCommandCodec.encode(cfg.charset, "$id:alias", "$id:1")), cfg.charset))
        val error = assertFailsWith<UnexpectedResponseType> {
            // An alias pointing at an index that does not exist fails, with the server's error as
            // cause.
            FtAliasAddCommandCodec.decode(topology.handle(FtAliasAddCommandCodec.encode(cfg.charset, "$id:other", "$id:none")), cfg.charset)
        }
        assertEquals("Unknown index name", error.cause?.message)
        assertEquals("OK", FtAliasUpdateCommandCodec.decode(topology.handle(FtAliasUpdateCommandCodec.encode(cfg.charset, "$id:alias", "$id:2")), cfg.charset))
        assertEquals("OK", FtAliasDelCommandCodec.decode(topology.handle(FtAliasDelCommandCodec.encode(cfg.charset, "$id:alias")), cfg.charset))
        // The repeated a is stored once, so 2 terms are added. Deleting a and the absent z then
        // removes only 1.
        assertEquals(2L, FtDictAddCommandCodec.decode(topology.handle(FtDictAddCommandCodec.encode(cfg.charset, "$id:dict", "a", "b", "a")), cfg.charset))
        assertEquals(1L, FtDictDelCommandCodec.decode(topology.handle(FtDictDelCommandCodec.encode(cfg.charset, "$id:dict", "a", "z")), cfg.charset))
    }

    @Test
    fun vectorSets() = each {
        raw("DEL", "vector:a", "vector:b", "vector:c")
        // Three 32-bit floats in little-endian order make up the 12-byte blob for FP32 input.
        val blob = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(1f).putFloat(2f).putFloat(3f).array()
        assertTrue(vAdd("vector:a", VAddInput.Fp32(blob), "e1"))
        val values = VAddInput.Values(listOf(1.0, 0.5, 0.0))
        // e2 is new, so this add with every option answers true; repeating the same element below
        // answers false.
        assertTrue(vAdd("vector:a", values, "e2", VAddOption.Cas, VAddOption.Q8, VAddOption.Ef(200), VAddOption.SetAttr("""{"c":1}"""), VAddOption.M(16)))
        assertFalse(vAdd("vector:a", values, "e2"))
        assertEquals(RType.Num(2), raw("VCARD", "vector:a"))
        // REDUCE projects the 4 input values to 2 dimensions, which VDIM reports.
        assertTrue(vAdd("vector:b", VAddInput.Values(listOf(1.0, 0.5, 0.2, 0.1)), "e1", VAddOption.NoQuant, VAddOption.Reduce(2)))
        assertEquals(RType.Num(2), raw("VDIM", "vector:b"))
        assertTrue(vAdd("vector:c", VAddInput.Values(listOf(1.0, -0.5)), "e1", VAddOption.Bin))
        // vector:a was created with 3 dimensions, so a vector of 2 values is refused.
        val error = assertFailsWith<UnexpectedResponseType> { vAdd("vector:a", VAddInput.Values(listOf(1.0, 0.5)), "e3") }
        assertEquals("ERR Vector dimension mismatch - got 2 but set has 3", error.cause?.message)
    }

    /**
     * Traces per-field expiries. f1 gets 100 s, then 300 s through GT, 400 s through XX and 399 s
     * through LT. f2 gets 200 s through NX and is later deleted by a zero expiry. f3 has no expiry
     * until LT sets one. In the replies, -2 marks a missing field, 0 an unmet condition and -1 a
     * field without expiry.
     */
    @Test
    fun hashFieldExpiry() = each {
        val k = "hash:a"
        raw("DEL", k, "hash:z")
        raw("HSET", k, "f1", "1", "f2", "2", "f3", "3")
        raw("ZADD", "hash:z", "1", "m")
        assertEquals(listOf(1L, -2L), hExpire(k, 100.seconds, arrayOf("f1", "none")))
        // NX skips f1, which already expires, and sets f2.
        assertEquals(listOf(0L, 1L), hExpire(k, 200.seconds, arrayOf("f1", "f2"), UpdateStrategyOption.NX))
        // GT counts a field without expiry as never expiring; LT sets it.
        assertEquals(listOf(1L, 0L), hPExpire(k, 300_000.milliseconds, UpdateStrategyOption.GT, "f1", "f3"))
        val at = Clock.System.now() + 400.seconds
        // XX needs an existing expiry: f1 has one, f3 does not.
        assertEquals(listOf(1L, 0L), hExpireAt(k, at, arrayOf("f1", "f3"), UpdateStrategyOption.XX))
        // LT sets f1 because 399 s is earlier than its 400 s, and sets f3 because having no expiry
        // counts as later than any time.
        assertEquals(listOf(1L, 1L), hPExpireAt(k, at - 1.seconds, UpdateStrategyOption.LT, "f1", "f3"))
        assertEquals(listOf((at - 1.seconds).epochSeconds, -2L), hExpireTime(k, arrayOf("f1", "none")))
        assertEquals(listOf((at - 1.seconds).toEpochMilliseconds()), hPExpireTime(k, "f3"))
        val ttl = HTtlCommandCodec.decode(topology.handle(HTtlCommandCodec.encode(cfg.charset, k, "f1", "f2")), cfg.charset)
        // The ranges allow for time passing since the expiries were set: f1 is about 399 s away
        // and f2 about 200 s.
        assertTrue(ttl[0] in 390..399 && ttl[1] in 190..200, "$ttl")
        assertEquals(listOf(1L, -2L), hPersist(k, "f1", "none"))
        // An expiry of zero seconds deletes the field at once, which HEXPIRE reports as 2.
        assertEquals(listOf(2L), hExpire(k, 0.seconds, arrayOf("f2")))
        // f1 lost its expiry through PERSIST, and f2 no longer exists.
        assertEquals(listOf(-1L, -2L), hPttl(k, "f1", "f2"))
        val error = assertFailsWith<UnexpectedResponseType> { hPttl("hash:z", "m") }
        assertEquals("WRONGTYPE Operation against a key holding the wrong kind of value", error.cause?.message)
    }

    /**
     * Checks that MSETEX applies to every key or to none. The second call updates existing keys,
     * and KEEPTTL preserves the 100 s set by EX, so b's PTTL stays between 90 000 and 100 000 ms.
     */
    @Test
    fun msetexSetsAllOrNone() = each {
        raw("DEL", "msetex:a", "msetex:b", "msetex:c")
        assertTrue(mSetEx(arrayOf(KeyValue("msetex:a", "1"), KeyValue("msetex:b", "2")), expiration = MSetExOption.EX(100)))
        assertTrue(mSetEx(arrayOf(KeyValue("msetex:a", "3"), KeyValue("msetex:b", "4")), MSetExOption.XX, MSetExOption.KEEPTTL))
        assertEquals(RType.Str("3"), raw("GET", "msetex:a"))
        assertTrue((raw("PTTL", "msetex:b") as RType.Num).value in 90_000..100_000)
        // XX with one key absent sets none of them.
        assertFalse(mSetEx(arrayOf(KeyValue("msetex:a", "5"), KeyValue("msetex:c", "6")), MSetExOption.XX, MSetExOption.PX(1_000)))
        assertEquals(RType.Null, raw("GET", "msetex:c"))
        // NX succeeds because the refused call did not write c. PXAT 50 s ahead leaves a PTTL
        // between 40 and 50 s.
        assertTrue(mSetEx(arrayOf(KeyValue("msetex:c", "7")), MSetExOption.NX, MSetExOption.PXAT(Clock.System.now().toEpochMilliseconds() + 50_000)))
        assertTrue((raw("PTTL", "msetex:c") as RType.Num).value in 40_000..50_000)
    }

    @Test
    fun zrevrankWithScore() = each {
        val k = "zrevrank:a"
        raw("DEL", k)
        assertEquals(3L, ZAddCommandCodec.decode(topology.handle(ZAddCommandCodec.encode(cfg.charset, k, ZMember(1.0, "a"), ZMember(2.0, "b"), ZMember(3.0, "c"), condition = null, comparison = null, change = null)), cfg.charset))
        // b is second from the top, so its rank is 1, and WITHSCORE adds its score 2. Without
        // WITHSCORE only a's rank 2 comes back, and a missing member yields an empty list.
        assertEquals(listOf(1L, 2L), zRevRankWithScore(k, "b", true))
        assertEquals(listOf(2L), zRevRankWithScore(k, "a", false))
        assertEquals(emptyList(), zRevRankWithScore(k, "none", true))
    }

    /**
     * XREADGROUP delivers all four entries to consumer c, so each one is pending in group g before
     * the deletions start.
     */
    @Test
    fun newerStreamCommands() = each {
        val k = "newstreams:a"
        raw("DEL", k)
        for (id in listOf("1-1", "1-2", "1-3", "1-4")) raw("XADD", k, id, "f", "v")
        raw("XGROUP", "CREATE", k, "g", "0")
        raw("XREADGROUP", "GROUP", "g", "c", "STREAMS", k, ">")
        suspend fun ackDel(group: String, mode: XKeepRefMode?, vararg id: String) =
            XAckDelCommandCodec.decode(topology.handle(XAckDelCommandCodec.encode(cfg.charset, k, group, mode, *id)), cfg.charset)
        suspend fun delEx(mode: XKeepRefMode?, vararg id: String) =
            XDelExCommandCodec.decode(topology.handle(XDelExCommandCodec.encode(cfg.charset, k, mode, *id)), cfg.charset)
        // 1-1 is acknowledged and deleted, answering 1; 9-9 does not exist and answers -1.
        assertEquals(listOf(1L, -1L), ackDel("g", XKeepRefMode.ACKED, "1-1", "9-9"))
        assertEquals(listOf(1L), ackDel("g", null, "1-2"))
        // 1-3 is still pending in the group, so ACKED keeps it.
        assertEquals(listOf(2L), delEx(XKeepRefMode.ACKED, "1-3"))
        // DELREF deletes the entries even though references remain, removing 1-3 and 1-4 and
        // emptying the stream, as XLEN shows.
        assertEquals(listOf(1L, 1L), delEx(XKeepRefMode.DELREF, "1-3", "1-4"))
        assertEquals(RType.Num(0), raw("XLEN", k))
        assertTrue(XCfgSetCommandCodec.decode(topology.handle(XCfgSetCommandCodec.encode(cfg.charset, k, 100, 50)), cfg.charset))
        // The group none does not exist, so NOGROUP comes back as the cause.
        val error = assertFailsWith<UnexpectedResponseType> { ackDel("none", null, "1-1") }
        assertEquals("NOGROUP No such key '$k' or consumer group 'none'", error.cause?.message)
    }

    @Test
    fun clientNoTouchAndSetInfo() = each {
        // Every ClientNoTouchMode value is sent, and each one must be accepted.
        for (mode in ClientNoTouchMode.entries) {
            assertTrue(ClientNoTouchCommandCodec.decode(topology.handle(ClientNoTouchCommandCodec.encode(cfg.charset, mode)), cfg.charset))
        }
        suspend fun setInfo(attr: ClientSetInfoAttribute) = ClientSetInfoCommandCodec.decode(topology.handle(ClientSetInfoCommandCodec.encode(cfg.charset, attr)), cfg.charset)
        assertTrue(setInfo(ClientSetInfoAttribute.LibName("rethis")))
        assertTrue(setInfo(ClientSetInfoAttribute.LibVer("1.0")))
        // A library name containing a space is refused.
        val error = assertFailsWith<UnexpectedResponseType> { setInfo(ClientSetInfoAttribute.LibName("re this")) }
        assertEquals("ERR LIB-NAME cannot contain spaces, newlines or special characters.", error.cause?.message)
    }

    /**
     * The shard id is read first because SYNCSLOTS ESTABLISH later names it as its source. The two
     * keys share a hash tag, so SLOT-STATS sees both in one slot. MIGRATION IMPORT returns a task
     * id that STATUS and CANCEL then use.
     */
    @Test
    fun newerClusterCommands() = each { protocol ->
        val shard = ClusterMyShardIdCommandCodec.decode(topology.handle(ClusterMyShardIdCommandCodec.encode(cfg.charset)), cfg.charset)
        // A shard id is 40 lowercase hex characters.
        assertTrue(shard.matches(Regex("[0-9a-f]{40}")), shard)
        raw("DEL", "{newcluster}a", "{newcluster}b")
        raw("HSET", "{newcluster}a", "f", "v")
        raw("HSET", "{newcluster}b", "f", "v")
        // Both keys share the {newcluster} tag, so they land in one slot. CRC16.lookup honours the
        // tag, and the result is reduced modulo the 16384 slots.
        val slot = CRC16.lookup("{newcluster}".toByteArray()) % 16384L
        // Each slot's stats come as a flat name/value array in RESP2 and as a map in RESP3.
        val stats = if (protocol == RespVer.V2) RType.Arr(listOf(RType.Str("key-count"), RType.Num(2)))
            else RType.Map(mapOf(RType.Str("key-count") to RType.Num(2)))
        assertEquals(RType.Arr(listOf(RType.Arr(listOf(RType.Num(slot), stats)))), clusterSlotStats(ClusterSlotStatsFilter.SlotsRange(slot, slot)))
        // Ordering by key-count with a limit of 2 answers two slots.
        assertEquals(2, (clusterSlotStats(ClusterSlotStatsFilter.OrderBy("key-count", 2, ClusterSlotStatsFilter.Order.DESC)) as RType.Arr).value.size)
        // clusterSlotStats returns RType, so the server error arrives as a RedisError itself.
        val error = assertFailsWith<RedisError> { clusterSlotStats(ClusterSlotStatsFilter.SlotsRange(5, 2)) }
        assertEquals("ERR Start slot number 5 is greater than end slot number 2.", error.message)
        suspend fun migration(vararg args: String) = ClusterMigrationCommandCodec.decode(topology.handle(ClusterMigrationCommandCodec.encode(cfg.charset, ClusterMigrationOption.Other(args.toList()))), cfg.charset)
        val task = (migration("IMPORT", "0", "100") as RType.Str).value
        val status = (migration("STATUS", "ID", task) as RType.Arr).value.single()
        // A status entry is a map in RESP3 and a flat name/value array in RESP2. Taking the map's
        // values, or the array's odd positions, yields the same values in order.
        val fields = if (status is RType.Map) status.value.values.toList() else (status as RType.Arr).value.filterIndexed { i, _ -> i % 2 == 1 }
        assertEquals(s(task, "0-100", "import", "completed"), fields)
        // Cancelling the task, which STATUS already reported as completed, answers 0.
        assertEquals(RType.Num(0), migration("CANCEL", "ID", task))
        assertEquals(RType.Str("OK"), clusterSyncSlots(ClusterSyncSlotsOption.Other(listOf("ESTABLISH", "SOURCE", shard, "NAME", "task", "SLOTRANGES", "0", "100"))))
        assertEquals(RType.Str("OK"), clusterSyncSlots(ClusterSyncSlotsOption.Other(listOf("ACK"))))
    }
}
