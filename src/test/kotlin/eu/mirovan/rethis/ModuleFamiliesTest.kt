/*
 * Exercises the client's Bloom filter, cuckoo filter, count-min sketch, t-digest and time-series
 * commands against TestServers.STAND_IN, running every test once over RESP2 and once over RESP3
 * through onStandIn. Most steps build a request with a codec's encode, send it with
 * topology.handle and read the reply back with the same codec's decode. Other steps go through the
 * command extensions or raw. Each test first deletes its keys, then builds up state step by step,
 * and ends by checking how a server error surfaces. The private helpers plain, field and byKey
 * flatten replies so that one expected value fits both protocols.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.bf.BfLoadChunkCommandCodec
import eu.mirovan.rethis.codecs.bf.BfMExistsCommandCodec
import eu.mirovan.rethis.codecs.bf.BfReserveCommandCodec
import eu.mirovan.rethis.codecs.cf.CfAddCommandCodec
import eu.mirovan.rethis.codecs.cf.CfAddNxCommandCodec
import eu.mirovan.rethis.codecs.cf.CfCountCommandCodec
import eu.mirovan.rethis.codecs.cf.CfDelCommandCodec
import eu.mirovan.rethis.codecs.cf.CfMExistsCommandCodec
import eu.mirovan.rethis.codecs.cf.CfReserveCommandCodec
import eu.mirovan.rethis.codecs.cf.CfScandumpCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsIncrByCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsInfoCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsInitByDimCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsInitByProbCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsMergeCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsQueryCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestAddCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestByRankCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestByRevRankCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestCdfCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestCreateCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestInfoCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestMaxCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestMergeCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestMinCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestQuantileCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestRankCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsAlterCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsCreateCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsDeleteRuleCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsGetCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsIncrByCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsInfoCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsMAddCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsMGetCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsMRangeCommandCodec
import eu.mirovan.rethis.command.bf.bfAdd
import eu.mirovan.rethis.command.bf.bfCard
import eu.mirovan.rethis.command.bf.bfExists
import eu.mirovan.rethis.command.bf.bfInfo
import eu.mirovan.rethis.command.bf.bfInsert
import eu.mirovan.rethis.command.bf.bfMAdd
import eu.mirovan.rethis.command.cf.cfExists
import eu.mirovan.rethis.command.cf.cfInfo
import eu.mirovan.rethis.command.cf.cfInsert
import eu.mirovan.rethis.command.cf.cfInsertNx
import eu.mirovan.rethis.command.cf.cfLoadChunk
import eu.mirovan.rethis.command.timeseries.tsDel
import eu.mirovan.rethis.shared.request.bf.BfInfoOption
import eu.mirovan.rethis.shared.request.bf.BfInsertOption
import eu.mirovan.rethis.shared.request.timeseries.TsAggregator
import eu.mirovan.rethis.shared.request.timeseries.TsDuplicatePolicy
import eu.mirovan.rethis.shared.request.timeseries.TsEncoding
import eu.mirovan.rethis.shared.request.timeseries.TsLabel
import eu.mirovan.rethis.shared.request.timeseries.TsSample
import eu.mirovan.rethis.shared.request.timeseries.TsValueRange
import eu.mirovan.rethis.shared.response.cms.CmsIncrement
import eu.mirovan.rethis.shared.response.tdigest.TDigestValue
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.topology.handle
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.RespVer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The module families that Debian's Redis lacks, served by the stand-in in stubs/. */
class ModuleFamiliesTest {
    /**
     * Builds one filter and tracks counts as items repeat. x is added alone, so MADD of x and y
     * answers 0 then 1, and INSERT of z, y, w answers 1, 0, 1. That leaves four distinct items for
     * CARD and INFO. A SCANDUMP chunk taken from iterator 0 is then loaded into bf:copy, whose
     * MEXISTS finds z but not v.
     */
    @Test
    fun bloomFilter() = onStandIn {
        val cs = cfg.charset
        // The block runs once per protocol against the same server, so this removes what the RESP2
        // pass left behind; without it the RESP3 pass would find its items already present.
        raw("DEL", "bf:a", "bf:copy")
        assertEquals("OK", BfReserveCommandCodec.run { decode(topology.handle(encode(cs, "bf:a", 0.01, 100, 4, null)), cs) })
        assertTrue(bfAdd("bf:a", "x"))
        // plain turns RESP3 booleans into 1/0, so the RESP2 integer answers and the RESP3 ones
        // match the same expected list.
        assertEquals(listOf(0L, 1L), bfMAdd("bf:a", arrayOf("x", "y")).plain())
        assertEquals(listOf(1L, 0L, 1L), bfInsert("bf:a", BfInsertOption.NoCreate, item = listOf("z", "y", "w")).plain())
        assertEquals(4L, bfCard("bf:a"))
        assertTrue(bfExists("bf:a", "w"))
        assertEquals(4L, bfInfo("bf:a").field("Number of items inserted"))
        assertEquals(listOf(4L), bfInfo("bf:a", BfInfoOption.ITEMS).plain())
        // raw gives the untyped SCANDUMP reply, and plain makes it a list in both protocols, so it
        // can be destructured into the next iterator and the data chunk.
        val (iterator, chunk) = raw("BF.SCANDUMP", "bf:a", "0").plain() as List<*>
        assertEquals("OK", BfLoadChunkCommandCodec.run { decode(topology.handle(encode(cs, "bf:copy", iterator as Long, chunk as String)), cs) })
        assertEquals(listOf(1L, 0L), BfMExistsCommandCodec.run { decode(topology.handle(encode(cs, "bf:copy", "z", "v")), cs) }.plain())
        // A filter reserved twice is refused, and the codec hands on the server's error.
        val refused = assertFailsWith<UnexpectedResponseType> { BfReserveCommandCodec.run { decode(topology.handle(encode(cs, "bf:a", 0.01, 10, null, true)), cs) } }
        // The server text is read from cause, because the thrown UnexpectedResponseType wraps the
        // RedisError rather than carrying its message.
        assertEquals("ERR item exists", refused.cause?.message)
    }

    /**
     * Cuckoo filters keep duplicates, so x counts 2 after two adds, and DEL removes only one copy.
     * x therefore stays visible to MEXISTS, and INFO counts x, y, z and w as four items inserted.
     * INSERTNX answers 0 for z, which is already present, and 1 for the new w.
     */
    @Test
    fun cuckooFilter() = onStandIn {
        val cs = cfg.charset
        raw("DEL", "cf:a", "cf:copy")
        assertEquals("OK", CfReserveCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", 100, 2, 20, 1)), cs) })
        // A cuckoo filter holds an item as often as it is added.
        repeat(2) { assertTrue(CfAddCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", "x")), cs) }) }
        assertFalse(CfAddNxCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", "x")), cs) })
        assertEquals(2L, CfCountCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", "x")), cs) })
        assertTrue(CfDelCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", "x")), cs) })
        assertEquals(listOf(1L, 1L), cfInsert("cf:a", nocreate = true, item = listOf("y", "z")).plain())
        assertEquals(listOf(0L, 1L), cfInsertNx("cf:a", item = listOf("z", "w")).plain())
        assertTrue(cfExists("cf:a", "w"))
        assertEquals(listOf(1L, 0L), CfMExistsCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", "x", "v")), cs) }.plain())
        assertEquals(4L, cfInfo("cf:a").field("Number of items inserted"))
        // Here the dump goes through the codec, and its reply is flattened with plain just as in
        // bloomFilter.
        val (iterator, chunk) = CfScandumpCommandCodec.run { decode(topology.handle(encode(cs, "cf:a", 0)), cs) }.plain() as List<*>
        assertEquals("OK", cfLoadChunk("cf:copy", iterator as Long, chunk as String))
        // The dump was taken after DEL, so the copy holds one x, not two.
        assertEquals(1L, CfCountCommandCodec.run { decode(topology.handle(encode(cs, "cf:copy", "x")), cs) })
        // cf:none is never created, so deleting from it fails, and the server's not-found error is
        // the cause.
        val missing = assertFailsWith<UnexpectedResponseType> { CfDelCommandCodec.run { decode(topology.handle(encode(cs, "cf:none", "x")), cs) } }
        assertEquals("ERR Not found", missing.cause?.message)
    }

    /**
     * cms:a, cms:b and cms:sum are given equal dimensions so they can be merged. cms:wide is sized
     * from error rates instead, which makes its dimensions differ and lets the last merge fail.
     */
    @Test
    fun countMinSketch() = onStandIn {
        val cs = cfg.charset
        raw("DEL", "cms:a", "cms:b", "cms:sum", "cms:wide")
        for (key in listOf("cms:a", "cms:b", "cms:sum")) {
            assertEquals("OK", CmsInitByDimCommandCodec.run { decode(topology.handle(encode(cs, key, 100, 4)), cs) })
        }
        assertEquals("OK", CmsInitByProbCommandCodec.run { decode(topology.handle(encode(cs, "cms:wide", 0.01, 0.01)), cs) })
        assertEquals(listOf(3L, 1L), CmsIncrByCommandCodec.run { decode(topology.handle(encode(cs, "cms:a", CmsIncrement("x", 3), CmsIncrement("y", 1))), cs) })
        assertEquals(listOf(1L), CmsIncrByCommandCodec.run { decode(topology.handle(encode(cs, "cms:b", CmsIncrement("x", 1))), cs) })
        // Weights 2 and 3 apply to cms:a and cms:b in that order. x becomes 3*2 + 1*3 = 9, y
        // becomes 1*2 + 0*3 = 2, and z stays 0, as the QUERY below checks.
        assertEquals("OK", CmsMergeCommandCodec.run { decode(topology.handle(encode(cs, "cms:sum", arrayOf("cms:a", "cms:b"), listOf(2.0, 3.0))), cs) })
        assertEquals(listOf(9L, 2L, 0L), CmsQueryCommandCodec.run { decode(topology.handle(encode(cs, "cms:sum", "x", "y", "z")), cs) })
        // count is the weighted total of all increments: (3 + 1)*2 + 1*3 = 11.
        assertEquals(11L, CmsInfoCommandCodec.run { decode(topology.handle(encode(cs, "cms:sum")), cs) }.field("count"))
        assertEquals(200L, CmsInfoCommandCodec.run { decode(topology.handle(encode(cs, "cms:wide")), cs) }.field("width"))
        // Merging sketches whose width or depth differ is refused by the server.
        val unequal = assertFailsWith<UnexpectedResponseType> {
            CmsMergeCommandCodec.run { decode(topology.handle(encode(cs, "cms:sum", arrayOf("cms:a", "cms:wide"), emptyList())), cs) }
        }
        assertEquals("ERR CMS: width/depth is not equal", unequal.cause?.message)
    }

    /**
     * Two digests hold 1 to 4 and 10, 20. MERGE with override writes their union into tdigest:all
     * at compression 50, so INFO reports 50 and 6 observations. Each rank and quantile assertion
     * follows from the six sorted values 1, 2, 3, 4, 10, 20.
     */
    @Test
    fun tDigest() = onStandIn {
        val cs = cfg.charset
        raw("DEL", "tdigest:a", "tdigest:b", "tdigest:all")
        assertEquals("OK", TDigestCreateCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:a", 100)), cs) })
        assertEquals("OK", TDigestCreateCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:b", null)), cs) })
        val values = listOf(1.0, 2.0, 3.0, 4.0).map(::TDigestValue).toTypedArray()
        assertEquals("OK", TDigestAddCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:a", *values)), cs) })
        assertEquals("OK", TDigestAddCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:b", TDigestValue(10.0), TDigestValue(20.0))), cs) })
        assertEquals("OK", TDigestMergeCommandCodec.run {
            decode(topology.handle(encode(cs, "tdigest:all", "tdigest:a", "tdigest:b", compression = 50, override = true)), cs)
        })
        assertEquals(1.0, TDigestMinCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all")), cs) }.plain())
        assertEquals(20.0, TDigestMaxCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all")), cs) }.plain())
        assertEquals(listOf(1.0, 4.0, 20.0), TDigestQuantileCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 0.0, 0.5, 1.0)), cs) }.plain())
        // CDF counts the values below plus half the values equal. At 2.0 that is (1 + 0.5)/6 =
        // 0.25, and at 0.0 no value lies below or equal.
        assertEquals(listOf(0.0, 0.25), TDigestCdfCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 0.0, 2.0)), cs) }.plain())
        // As asserted, a value below the minimum ranks -1, 3.0 has the two values 1 and 2 below
        // it, and a value above the maximum ranks as the count, 6.
        assertEquals(listOf(-1L, 2L, 6L), TDigestRankCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 0.0, 3.0, 50.0)), cs) }.plain())
        // Ranks run from 0 to 5, so rank 5 is the maximum 20 and rank 6 lies past the end. RESP2
        // sends that result as text, which plain maps from inf to Infinity.
        assertEquals(listOf(1.0, 20.0, Double.POSITIVE_INFINITY), TDigestByRankCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 0.0, 5.0, 6.0)), cs) }.plain())
        assertEquals(listOf(20.0, 10.0), TDigestByRevRankCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 0.0, 1.0)), cs) }.plain())
        val info = TDigestInfoCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all")), cs) }
        assertEquals(listOf(50L, 6L), listOf(info.field("Compression"), info.field("Observations")))
        // This codec returns a raw RType, and unlike the typed codecs above, the server error
        // comes out as a RedisError itself, not as the cause of UnexpectedResponseType.
        val outOfRange = assertFailsWith<RedisError> { TDigestQuantileCommandCodec.run { decode(topology.handle(encode(cs, "tdigest:all", 2.0)), cs) } }
        assertEquals("ERR T-Digest: quantile should be in [0,1]", outOfRange.message)
    }

    /**
     * ts:a feeds a 1000 ms average rule into ts:avg. Its samples at 1000 and 1500 fill the first
     * bucket, which closes once the 2000 sample arrives. ts:a and ts:b share the label
     * kind=ts:temp, which MGET and MRANGE filter on, while ts:avg has no labels.
     */
    @Test
    fun timeSeries() = onStandIn {
        val cs = cfg.charset
        raw("DEL", "ts:a", "ts:b", "ts:avg")
        val room = TsLabel("room", "a")
        assertEquals("OK", TsCreateCommandCodec.run { decode(topology.handle(encode(cs, "ts:a", null, TsEncoding.Compressed, null, TsDuplicatePolicy.Last, room)), cs) })
        assertEquals("OK", TsCreateCommandCodec.run {
            decode(topology.handle(encode(cs, "ts:b", 0, TsEncoding.Uncompressed, 128, null, TsLabel("kind", "ts:temp"), TsLabel("room", "b"))), cs)
        })
        assertEquals("OK", TsCreateCommandCodec.run { decode(topology.handle(encode(cs, "ts:avg", null, null, null, null)), cs) })
        // LABELS on ALTER replace the whole label set, so room=a is passed again beside the new
        // kind label.
        assertEquals("OK", TsAlterCommandCodec.run { decode(topology.handle(encode(cs, "ts:a", 60000, null, TsDuplicatePolicy.Sum, TsLabel("kind", "ts:temp"), room)), cs) })
        raw("TS.CREATERULE", "ts:a", "ts:avg", "AGGREGATION", "avg", "1000")
        val samples = arrayOf(TsSample("ts:a", "1000", 1.0), TsSample("ts:a", "1500", 3.0), TsSample("ts:b", "1000", 10.0), TsSample("ts:a", "2000", 5.0))
        // MADD answers each sample's timestamp in request order, including the one written to
        // ts:b.
        assertEquals(listOf(1000L, 1500L, 1000L, 2000L), TsMAddCommandCodec.run { decode(topology.handle(encode(cs, *samples)), cs) })
        // ts:b last held 10.0 at 1000, so incrementing by 5 at 3000 leaves 15.0 there, which MGET
        // sees below.
        assertEquals(3000L, TsIncrByCommandCodec.run { decode(topology.handle(encode(cs, "ts:b", 5.0, "3000", null, null, null)), cs) })
        // The rule wrote the closed bucket at 1000; LATEST adds the open one.
        assertEquals(listOf(1000L, 2.0), TsGetCommandCodec.run { decode(topology.handle(encode(cs, "ts:avg", null)), cs) }.plain())
        assertEquals(listOf(2000L, 5.0), TsGetCommandCodec.run { decode(topology.handle(encode(cs, "ts:avg", true)), cs) }.plain())
        val info = TsInfoCommandCodec.run { decode(topology.handle(encode(cs, "ts:a", null)), cs) }
        // ts:a received samples at 1000, 1500 and 2000, hence 3. Retention and policy come from
        // the ALTER above.
        assertEquals(listOf(3L, 60000L, "sum"), listOf("totalSamples", "retentionTime", "duplicatePolicy").map { info.field(it) })
        assertEquals("ts:a", TsInfoCommandCodec.run { decode(topology.handle(encode(cs, "ts:avg", true)), cs) }.field("sourceKey"))
        // Only series labelled kind=ts:temp match, so the unlabelled ts:avg is left out.
        val latest = TsMGetCommandCodec.run { decode(topology.handle(encode(cs, null, true, emptyList(), "kind=ts:temp")), cs) }
        val temp = listOf(listOf("kind", "ts:temp"))
        assertEquals(mapOf("ts:a" to (temp + listOf(listOf("room", "a")) to listOf(2000L, 5.0)), "ts:b" to (temp + listOf(listOf("room", "b")) to listOf(3000L, 15.0))), latest.byKey())
        // The value filter 0 to 4 drops 5.0 at 2000, and room!=b drops ts:b. MAX over the 1000 ms
        // bucket holding 1.0 and 3.0 then gives 3.0, and only the room label is returned.
        val ranges = TsMRangeCommandCodec.run {
            decode(topology.handle(encode(cs, "-", "+", null, emptyList(), TsValueRange(0.0, 4.0), null, listOf("room"), null, null, TsAggregator.Max, 1000, null, null, "kind=ts:temp", "room!=b")), cs)
        }
        assertEquals(mapOf("ts:a" to (listOf(listOf("room", "a")) to listOf(listOf(1000L, 3.0)))), ranges.byKey())
        // The range 1000 to 1500 includes both ends, so the two samples there are removed.
        assertEquals(2L, tsDel("ts:a", 1000, 1500))
        assertEquals("OK", TsDeleteRuleCommandCodec.run { decode(topology.handle(encode(cs, "ts:a", "ts:avg")), cs) })
        val missing = assertFailsWith<UnexpectedResponseType> { tsDel("ts:none", 0, 1000) }
        assertEquals("ERR TSDB: the key does not exist", missing.cause?.message)
    }
}

/**
 * Runs the same test body twice through withClient, first with a config for RESP2 and then for
 * RESP3, both against TestServers.STAND_IN and so sharing its data.
 */
private fun onStandIn(block: suspend ReThis.() -> Unit) {
    for (protocol in listOf(RespVer.V2, RespVer.V3)) withClient(TestServers.STAND_IN, ReThisConfig(protocol = protocol), block)
}

/** A reply as plain values alike in RESP2 and RESP3: booleans as 1/0, doubles from their RESP2 text, maps as pairs. */
private fun RType.plain(): Any? = when (this) {
    is RType.Arr -> value.map { it.plain() }
    is RType.Map -> value.map { (k, v) -> listOf(k.plain(), v.plain()) }
    is RType.Bool -> if (value) 1L else 0L
    is RType.Num -> value
    is RType.Dbl -> value
    is RType.Str -> value.replace("inf", "Infinity").toDoubleOrNull() ?: value
    else -> null
}

/** A field of an INFO reply: a flat name/value array in RESP2, a map in RESP3. */
private fun RType.field(name: String): Any? =
    if (this is RType.Map) value[RType.Str(name)]?.plain() else (plain() as List<*>).let { it[it.indexOf(name) + 1] }

/** TS.MGET and TS.MRANGE by key: labels to samples (RESP3 answers a map and puts MRANGE's metadata between them). */
private fun RType.byKey(): Any =
    (if (this is RType.Map) value.map { (k, v) -> listOf(k) + (v as RType.Arr).value } else (this as RType.Arr).value.map { (it as RType.Arr).value })
        .associate { it[0].plain() to (it[1].plain() to it.last().plain()) }
