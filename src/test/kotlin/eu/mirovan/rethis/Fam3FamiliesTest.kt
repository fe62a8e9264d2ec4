/*
 * Integration tests for server administration, connection and search commands, each run once for
 * RESP2 and once for RESP3. Some replies are maps in RESP3 but flat arrays of names and values in
 * RESP2. The private pairs helper folds both into one map, for example [a, 1, b, 2] into {a=1,
 * b=2}, so one expected value serves both protocols. Commands are encoded with a codec, passed to
 * topology.handle and decoded with the same charset; server errors arrive as
 * UnexpectedResponseType with the server text in its cause. Tests that change shared state restore
 * it, or run on a client or server of their own.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.connection.ClientPauseCommandCodec
import eu.mirovan.rethis.codecs.connection.ClientTrackingInfoCommandCodec
import eu.mirovan.rethis.codecs.connection.ClientUnpauseCommandCodec
import eu.mirovan.rethis.codecs.connection.EchoCommandCodec
import eu.mirovan.rethis.codecs.connection.QuitCommandCodec
import eu.mirovan.rethis.codecs.connection.ResetCommandCodec
import eu.mirovan.rethis.codecs.search.FtAggregateCommandCodec
import eu.mirovan.rethis.codecs.search.FtAlterCommandCodec
import eu.mirovan.rethis.codecs.search.FtCreateCommandCodec
import eu.mirovan.rethis.codecs.search.FtCursorDelCommandCodec
import eu.mirovan.rethis.codecs.search.FtCursorReadCommandCodec
import eu.mirovan.rethis.codecs.search.FtSugGetCommandCodec
import eu.mirovan.rethis.codecs.search.FtSugLenCommandCodec
import eu.mirovan.rethis.codecs.search.FtSynDumpCommandCodec
import eu.mirovan.rethis.codecs.search.FtSynUpdateCommandCodec
import eu.mirovan.rethis.codecs.search.FtTagValsCommandCodec
import eu.mirovan.rethis.codecs.server.AclDelUserCommandCodec
import eu.mirovan.rethis.codecs.server.AclListCommandCodec
import eu.mirovan.rethis.codecs.server.CommandListCommandCodec
import eu.mirovan.rethis.codecs.server.ConfigGetCommandCodec
import eu.mirovan.rethis.codecs.server.ConfigResetStatCommandCodec
import eu.mirovan.rethis.codecs.server.ConfigRewriteCommandCodec
import eu.mirovan.rethis.codecs.server.ConfigSetCommandCodec
import eu.mirovan.rethis.codecs.server.DbSizeCommandCodec
import eu.mirovan.rethis.codecs.server.MemoryUsageCommandCodec
import eu.mirovan.rethis.codecs.server.ModuleListCommandCodec
import eu.mirovan.rethis.codecs.server.ModuleLoadCommandCodec
import eu.mirovan.rethis.codecs.server.SlowLogLenCommandCodec
import eu.mirovan.rethis.codecs.server.SlowLogResetCommandCodec
import eu.mirovan.rethis.command.server.latencyReset
import eu.mirovan.rethis.command.server.lolwut
import eu.mirovan.rethis.command.server.memoryDoctor
import eu.mirovan.rethis.command.server.memoryMallocStats
import eu.mirovan.rethis.command.server.memoryPurge
import eu.mirovan.rethis.command.server.memoryStats
import eu.mirovan.rethis.shared.request.connection.ClientPauseMode
import eu.mirovan.rethis.shared.request.server.CommandListFilter
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.topology.handle
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.RespVer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The server, connection and search families against Debian's redis-server 7.0.15 and its RediSearch 1.2. */
class Fam3FamiliesTest {
    private val protocols = listOf(RespVer.V2, RespVer.V3)

    /** A RESP3 map, or a RESP2 flat array of names and values, as one map. */
    private fun pairs(reply: RType): Map<RType, RType> =
        (reply as? RType.Map)?.value ?: (reply as RType.Arr).value.chunked(2).associate { it[0] to it[1] }

    /**
     * Builds an array of string replies from the given words, for comparison with decoded replies.
     */
    private fun str(vararg text: String) = RType.Arr(text.map { RType.Str(it) })

    @Test
    fun server() {
        // Path of the search module on the test host; the module is loaded into the server at most
        // once per run.
        val module = "/usr/lib/redis/modules/redisearch.so"
        for (protocol in protocols) withClient(cfg = ReThisConfig(protocol = protocol)) {
            val cs = cfg.charset
            // Creates two users whose names the list and delete checks below look for.
            raw("ACL", "SETUSER", "server:u1")
            raw("ACL", "SETUSER", "server:u2")
            val users = AclListCommandCodec.decode(topology.handle(AclListCommandCodec.encode(cs)), cs)
            // Each ACL LIST line starts with user and then the name, so word 1 is the name; users
            // of other tests are filtered out.
            assertEquals(listOf("server:u1", "server:u2"), users.map { it.split(" ")[1] }.filter { it.startsWith("server:") }.sorted())
            // Two of the users exist and server:none does not, so 2 are deleted.
            assertEquals(2L, AclDelUserCommandCodec.decode(topology.handle(AclDelUserCommandCodec.encode(cs, "server:u1", "server:u2", "server:none")), cs))

            // Port 16379 starts without RediSearch; the first load of a run adds it, any further load is refused.
            val loaded = ModuleListCommandCodec.decode(topology.handle(ModuleListCommandCodec.encode(cs)), cs)
            if (loaded.isEmpty()) assertTrue(ModuleLoadCommandCodec.decode(topology.handle(ModuleLoadCommandCodec.encode(cs, module)), cs))
            // Whether or not the line above loaded it, the module is now present, so this load
            // fails with the server's generic text.
            val again = assertFailsWith<UnexpectedResponseType> { ModuleLoadCommandCodec.decode(topology.handle(ModuleLoadCommandCodec.encode(cs, module)), cs) }
            assertEquals("ERR Error loading the extension. Please check the server logs.", again.cause?.message)
            val modules = ModuleListCommandCodec.decode(topology.handle(ModuleListCommandCodec.encode(cs)), cs).map(::pairs)
            // The only listed module is named ft.
            assertEquals(listOf(RType.Str("ft")), modules.map { it[RType.Str("name")] })

            suspend fun commands(filter: CommandListFilter?) = CommandListCommandCodec.decode(topology.handle(CommandListCommandCodec.encode(cs, filter)), cs)
            // The unfiltered list names subcommands as parent|sub and keeps module commands in
            // upper case.
            assertTrue(commands(null).containsAll(listOf("echo", "memory|usage", "FT.CREATE")))
            assertTrue("FT.AGGREGATE" in commands(CommandListFilter.Module("ft")))
            // The hyperloglog ACL category holds exactly these five commands.
            assertEquals(listOf("pfadd", "pfcount", "pfdebug", "pfmerge", "pfselftest"), commands(CommandListFilter.AclCat("hyperloglog")).sorted())
            // The glob class [lr] matches the l of len and the r of reset.
            assertEquals(listOf("slowlog|len", "slowlog|reset"), commands(CommandListFilter.Pattern("slowlog|[lr]*")).sorted())

            suspend fun configSet(vararg data: KeyValue) = ConfigSetCommandCodec.decode(topology.handle(ConfigSetCommandCodec.encode(cs, *data)), cs)
            suspend fun configGet(vararg name: String) = pairs(ConfigGetCommandCodec.decode(topology.handle(ConfigGetCommandCodec.encode(cs, *name)), cs))
            // The current values are saved so the shared server can be put back afterwards.
            val before = configGet("slowlog-max-len", "maxmemory-samples")
            assertTrue(configSet(KeyValue("slowlog-max-len", "129"), KeyValue("maxmemory-samples", "6")))
            assertEquals<Map<RType, RType>>(mapOf(RType.Str("slowlog-max-len") to RType.Str("129"), RType.Str("maxmemory-samples") to RType.Str("6")), configGet("slowlog-max-len", "maxmemory-samples"))
            // This rebuilds KeyValue pairs from the saved reply; the casts throw if a name or
            // value is not a string.
            assertTrue(configSet(*before.map { (name, value) -> KeyValue((name as RType.Str).value, (value as RType.Str).value) }.toTypedArray()))
            assertEquals(before, configGet("slowlog-max-len", "maxmemory-samples"))
            // An unknown option name makes the set fail.
            assertTrue(assertFailsWith<UnexpectedResponseType> { configSet(KeyValue("server:no-such-option", "1")) }.cause!!.message!!.startsWith("ERR Unknown option"))
            assertTrue(ConfigResetStatCommandCodec.decode(topology.handle(ConfigResetStatCommandCodec.encode(cs)), cs))
            assertTrue(ConfigRewriteCommandCodec.decode(topology.handle(ConfigRewriteCommandCodec.encode(cs)), cs))

            raw("SET", "server:k", "value")
            // At least server:k exists, and other tests share the database, so no exact size is
            // checked.
            assertTrue(DbSizeCommandCodec.decode(topology.handle(DbSizeCommandCodec.encode(cs)), cs) >= 1)
            // A stored key has a positive size, while a missing key decodes to null rather than
            // failing.
            assertTrue(MemoryUsageCommandCodec.decode(topology.handle(MemoryUsageCommandCodec.encode(cs, "server:k", 5)), cs)!! > 0)
            assertNull(MemoryUsageCommandCodec.decode(topology.handle(MemoryUsageCommandCodec.encode(cs, "server:missing", null)), cs))
            // 0 means no latency event series were reset, both for all events and for the two
            // named ones.
            assertEquals(0L, latencyReset())
            assertEquals(0L, latencyReset("command", "fork"))
            assertEquals("Redis ver. 7.0.15\n", lolwut())
            // With an argument, the output still ends with the same version line, after a drawing.
            assertTrue(lolwut(5).endsWith("Redis ver. 7.0.15\n"))
            assertTrue(memoryDoctor().startsWith("Hi Sam"))
            assertTrue(memoryMallocStats().startsWith("___ Begin jemalloc statistics ___"))
            assertTrue(memoryPurge())
            assertTrue(memoryStats().getValue("peak.allocated") is RType.Num)
            // Resetting first makes the length exactly 0.
            assertTrue(SlowLogResetCommandCodec.decode(topology.handle(SlowLogResetCommandCodec.encode(cs)), cs))
            assertEquals(0L, SlowLogLenCommandCodec.decode(topology.handle(SlowLogLenCommandCodec.encode(cs)), cs))
        }
    }

    @Test
    fun connection() {
        for (protocol in protocols) {
            withClient(cfg = ReThisConfig(protocol = protocol)) {
                val cs = cfg.charset
                // Other tests share the server: pause briefly (writes, then everything) and lift it at once.
                val mode = if (protocol == RespVer.V2) ClientPauseMode.WRITE else null
                assertTrue(ClientPauseCommandCodec.decode(topology.handle(ClientPauseCommandCodec.encode(cs, 50, mode)), cs))
                assertTrue(ClientUnpauseCommandCodec.decode(topology.handle(ClientUnpauseCommandCodec.encode(cs)), cs))
                // The server refuses a negative timeout.
                val negative = assertFailsWith<UnexpectedResponseType> { ClientPauseCommandCodec.decode(topology.handle(ClientPauseCommandCodec.encode(cs, -1, mode)), cs) }
                assertEquals("ERR timeout is negative", negative.cause?.message)
                // Tracking is off on a new client, and redirect -1 means no redirect client is
                // set.
                val tracking = pairs(ClientTrackingInfoCommandCodec.decode(topology.handle(ClientTrackingInfoCommandCodec.encode(cs)), cs))
                assertEquals(str("off"), tracking[RType.Str("flags")])
                assertEquals(RType.Num(-1), tracking[RType.Str("redirect")])
                // A non-ASCII character round-trips through the config charset.
                assertEquals("héllo", EchoCommandCodec.decode(topology.handle(EchoCommandCodec.encode(cs, "héllo")), cs))
                // An empty bulk string decodes to an empty string, not null.
                assertEquals("", EchoCommandCodec.decode(topology.handle(EchoCommandCodec.encode(cs, "")), cs))
            }
            // RESET and QUIT change their connection, so they run on a client of their own.
            withClient(cfg = ReThisConfig(protocol = protocol)) {
                // RESET answers with the status word RESET.
                assertEquals("RESET", ResetCommandCodec.decode(topology.handle(ResetCommandCodec.encode(cfg.charset)), cfg.charset))
                assertTrue(QuitCommandCodec.decode(topology.handle(QuitCommandCodec.encode(cfg.charset)), cfg.charset))
            }
        }
    }

    @Test
    fun search() {
        val index = "search:idx"
        for (protocol in protocols) withClient(port = TestServers.SEARCH, cfg = ReThisConfig(protocol = protocol)) {
            val cs = cfg.charset
            // runCatching ignores the error raised when the index does not exist yet, so both
            // passes start without it.
            runCatching { raw("FT.DROP", index) }
            // Clears suggestions from an earlier pass so the length checks below hold.
            raw("DEL", "search:sug")
            assertEquals("OK", FtCreateCommandCodec.decode(topology.handle(FtCreateCommandCodec.encode(cs, index, "SCHEMA", "title", "TEXT", "tag", "TAG")), cs))
            // Creating the same name again fails with the module's own message.
            val twice = assertFailsWith<UnexpectedResponseType> { FtCreateCommandCodec.decode(topology.handle(FtCreateCommandCodec.encode(cs, index, "SCHEMA", "title", "TEXT")), cs) }
            assertEquals("Index already exists. Drop it first!", twice.cause?.message)
            // price is added as numeric and sortable, and the SORTBY below relies on it.
            assertEquals("OK", FtAlterCommandCodec.decode(topology.handle(FtAlterCommandCodec.encode(cs, index, "SCHEMA", "ADD", "price", "NUMERIC", "SORTABLE")), cs))
            // RediSearch 1.2 indexes documents added with FT.ADD.
            raw("FT.ADD", index, "search:d1", "1.0", "FIELDS", "title", "hello world", "tag", "red,blue", "price", "10")
            raw("FT.ADD", index, "search:d2", "1.0", "FIELDS", "title", "hello there", "tag", "green", "price", "20")

            // The numbers after LOAD and SORTBY give how many arguments follow each keyword.
            val rows = FtAggregateCommandCodec.decode(topology.handle(FtAggregateCommandCodec.encode(cs, index, "hello", "LOAD", "2", "@title", "@price", "SORTBY", "2", "@price", "DESC")), cs)
            // The leading 2 is the number of results; each row is a flat field and value array,
            // with price 20 before 10 because of DESC.
            assertEquals(RType.Arr(listOf(RType.Num(2), str("title", "hello there", "price", "20"), str("title", "hello world", "price", "10"))), rows)
            // COUNT 1 puts one row on each page; the reply is the page followed by the cursor id.
            val first = FtAggregateCommandCodec.decode(topology.handle(FtAggregateCommandCodec.encode(cs, index, "hello", "WITHCURSOR", "COUNT", "1", "LOAD", "1", "@title")), cs) as RType.Arr
            val cursor = (first.value[1] as RType.Num).value
            val next = FtCursorReadCommandCodec.decode(topology.handle(FtCursorReadCommandCodec.encode(cs, index, cursor, 1)), cs) as RType.Arr
            // Element 1 of each page is its row; the rows are compared as a set so the order of
            // the two pages does not matter.
            assertEquals(listOf(first.value[0], next.value[0]).map { (it as RType.Arr).value[1] }.toSet(), setOf(str("title", "hello world"), str("title", "hello there")))
            assertEquals("OK", FtCursorDelCommandCodec.decode(topology.handle(FtCursorDelCommandCodec.encode(cs, index, cursor)), cs))
            // A cursor deleted once cannot be deleted again.
            val gone = assertFailsWith<UnexpectedResponseType> { FtCursorDelCommandCodec.decode(topology.handle(FtCursorDelCommandCodec.encode(cs, index, cursor)), cs) }
            assertEquals("Cursor does not exist", gone.cause?.message)

            // Tags are split on commas, so red,blue yields two values.
            assertEquals(setOf("red", "blue", "green"), FtTagValsCommandCodec.decode(topology.handle(FtTagValsCommandCodec.encode(cs, index, "tag")), cs).toSet())
            val notTag = assertFailsWith<UnexpectedResponseType> { FtTagValsCommandCodec.decode(topology.handle(FtTagValsCommandCodec.encode(cs, index, "title")), cs) }
            assertEquals("Not a tag field", notTag.cause?.message)

            // RediSearch 1.2 creates a synonym group with FT.SYNADD only; FT.SYNUPDATE adds to it.
            assertEquals(RType.Num(0), raw("FT.SYNADD", index, "hello", "hi"))
            // The group id 0 returned by FT.SYNADD is extended with hey.
            assertEquals("OK", FtSynUpdateCommandCodec.decode(topology.handle(FtSynUpdateCommandCodec.encode(cs, index, "0", null, "hey")), cs))
            val groups = RType.Arr(listOf(RType.Num(0)))
            // Each of the three terms maps to the list of its groups, here only 0.
            assertEquals<Map<RType, RType>>(listOf("hello", "hey", "hi").associate { RType.Str(it) to groups }, pairs(FtSynDumpCommandCodec.decode(topology.handle(FtSynDumpCommandCodec.encode(cs, index)), cs)))

            raw("FT.SUGADD", "search:sug", "hello", "1")
            raw("FT.SUGADD", "search:sug", "help", "2", "PAYLOAD", "pl")
            // help, with weight 2, ranks before hello, with weight 1.
            assertEquals(str("help", "hello"), FtSugGetCommandCodec.decode(topology.handle(FtSugGetCommandCodec.encode(cs, "search:sug", "hel", null, null, null, null)), cs))
            // hepl is not a prefix of either entry; with these flags and a limit of 1, one match
            // comes back as term, score and payload.
            val best = (FtSugGetCommandCodec.decode(topology.handle(FtSugGetCommandCodec.encode(cs, "search:sug", "hepl", true, true, true, 1)), cs) as RType.Arr).value
            assertEquals(listOf(RType.Str("help"), RType.Str("pl")), listOf(best[0], best[2]))
            // A size of 3 confirms one suggestion with its score and payload; the score itself is
            // left unchecked.
            assertEquals(3, best.size)
            assertEquals(2L, FtSugLenCommandCodec.decode(topology.handle(FtSugLenCommandCodec.encode(cs, "search:sug")), cs))
            // A missing key has length 0.
            assertEquals(0L, FtSugLenCommandCodec.decode(topology.handle(FtSugLenCommandCodec.encode(cs, "search:none")), cs))
        }
    }
}
