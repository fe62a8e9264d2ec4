/*
 * Runs the client against a shared three-master cluster and a sentinel, and against servers a test
 * starts for itself, checking where requests land. Keyed commands must reach each slot's master on
 * the first attempt, reads must follow each ReadFrom strategy, a request without a slot must
 * follow MOVED, and a sentinel client must follow a failover; cluster and sentinel admin commands
 * are checked against real replies. The private helpers carry this: at and send push a hand-built
 * request through topology.handle, node opens a short-lived standalone client on one port, until
 * polls a condition, and Servers starts and stops processes in a temporary directory.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.codecs.bf.BfMAddCommandCodec
import eu.mirovan.rethis.codecs.cf.CfAddCommandCodec
import eu.mirovan.rethis.codecs.cluster.AskingCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterBumpEpochCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterCountFailureReportsCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterCountKeysInSlotCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterDelSlotsRangeCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterFailoverCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterForgetCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterInfoCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterKeySlotCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterLinksCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterMyIdCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsInfoCommandCodec
import eu.mirovan.rethis.codecs.cms.CmsMergeCommandCodec
import eu.mirovan.rethis.codecs.json.JsonStrAppendCommandCodec
import eu.mirovan.rethis.codecs.pubsub.SPublishCommandCodec
import eu.mirovan.rethis.codecs.search.FtSugLenCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelGetMasterAddrCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelIsMasterDownByAddrCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelMastersCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelMyIdCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelRemoveCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelResetCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelSimulateFailureCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestMaxCommandCodec
import eu.mirovan.rethis.codecs.tdigest.TDigestMergeCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsDeleteRuleCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsGetCommandCodec
import eu.mirovan.rethis.codecs.timeseries.TsMAddCommandCodec
import eu.mirovan.rethis.command.cluster.clusterSlaves
import eu.mirovan.rethis.command.cluster.clusterSlots
import eu.mirovan.rethis.command.cluster.readOnly
import eu.mirovan.rethis.command.cluster.readWrite
import eu.mirovan.rethis.command.generic.pExpire
import eu.mirovan.rethis.command.scripting.evalRo
import eu.mirovan.rethis.command.sentinel.sentinelCkQuorum
import eu.mirovan.rethis.command.sentinel.sentinelConfigGet
import eu.mirovan.rethis.command.sentinel.sentinelConfigSet
import eu.mirovan.rethis.command.sentinel.sentinelDebug
import eu.mirovan.rethis.command.sentinel.sentinelFailover
import eu.mirovan.rethis.command.string.mSetNx
import eu.mirovan.rethis.command.string.set
import eu.mirovan.rethis.command.string.setRange
import eu.mirovan.rethis.command.string.strlen
import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.cluster.ClusterFailoverOption
import eu.mirovan.rethis.shared.request.cluster.SlotRange
import eu.mirovan.rethis.shared.request.sentinel.SentinelDebugOption
import eu.mirovan.rethis.shared.request.sentinel.SentinelSimulateFailureMode
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.SetOption
import eu.mirovan.rethis.shared.request.timeseries.TsSample
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.types.Address
import eu.mirovan.rethis.types.Node
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.ReadFrom
import eu.mirovan.rethis.types.common.RespVer
import eu.mirovan.rethis.types.interfaces.CommandObservation
import eu.mirovan.rethis.types.interfaces.ReadFromStrategy
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import java.io.File
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer

class ClusterSentinelTest {
    private val protocols = listOf(RespVer.V2, RespVer.V3)
    /**
     * A single seed: the client learns the other nodes from its CLUSTER SLOTS reply.
     */
    private val seed = Address.Cluster(listOf(Node(TestServers.HOST, TestServers.CLUSTER.first())))

    @Test
    fun keyedCommandsReachTheMasterOfEachSlot(): Unit = runBlocking {
        for (protocol in protocols) {
            val attempts = mutableListOf<Int>()
            // The recorder appends the attempt count of every observed command, so the list shows
            // whether any command needed a second attempt.
            val cfg = ReThisConfig(protocol = protocol, metricsRecorder = { CommandObservation { n, _ -> attempts += n } })
            // A name unique to this protocol and run keeps these keys apart from those of the
            // other protocol and of earlier runs.
            val run = "cluster:${protocol}:${System.nanoTime()}"
            ReThis.connect(seed, cfg).use { client ->
                val keys = (0 until 30).map { "$run:$it" }
                keys.forEach { assertEquals("OK", client.set(it, it, arrayOf(SetOption.PX(60_000)))) }
                // Writing one byte at offset length appends it, so each length grows by one.
                keys.forEach { assertEquals(it.length + 1L, client.setRange(it, it.length.toLong(), "!")) }
                keys.forEach { assertEquals(it.length + 1L, client.strlen(it)) }
                // The shared hash tag puts both keys in one slot, as MSETNX needs; neither key
                // exists yet, so both are set.
                assertTrue(client.mSetNx(arrayOf(KeyValue("{$run}a", "1"), KeyValue("{$run}b", "2"))))
                // False because b already exists, and then nothing is set: c is never created.
                assertEquals(false, client.mSetNx(arrayOf(KeyValue("{$run}b", "3"), KeyValue("{$run}c", "4"))))
                assertTrue(client.pExpire("{$run}a", 1.minutes) && client.pExpire("{$run}b", 1.minutes))
                // Keys without a common hash tag are refused with an IllegalArgumentException.
                assertFailsWith<IllegalArgumentException> { client.mSetNx(arrayOf(KeyValue("$run:a", "1"), KeyValue("$run:b", "2"))) }
                // Every command was answered on its first attempt: no MOVED redirect was needed.
                assertEquals(listOf(1), attempts.distinct())
                // Each of the three masters holds some of the keys, and together all of them.
                val held = client.clusterSlots().ranges.map { node(it.master.port, protocol) { (raw("KEYS", "*$run*") as RType.Arr).value.size } }
                assertTrue(held.all { it > 0 }, "$held")
                // 30 plain keys plus {run}a and {run}b make 32.
                assertEquals(32, held.sum())
            }
        }
    }

    /** Sends [words] as a read of [key]'s slot through the client's routing, and returns the reply. */
    private suspend fun ReThis.at(key: String, operation: RedisOperation, vararg words: String): RType {
        // The request is a RESP array of the words, tagged with the key's slot, CRC16.lookup of
        // the key modulo 16384.
        val request = CommandRequest(
            Buffer().apply {
                writeArrayHeader(words.size)
                words.forEach { writeBulkString(it.toByteArray(cfg.charset)) }
            },
            operation,
            false,
            words.first(),
        ) withSlot CRC16.lookup(key.toByteArray(cfg.charset)) % 16384
        // Going through handle, the request gets the same routing, redirects and retries as a
        // command function.
        return RTypeDecoder.decode(topology.handle(request), cfg.charset)
    }

    @Test
    fun readsGoWhereEachReadFromStrategySays(): Unit = runBlocking {
        val key = "cluster:route"
        // A short-lived client reads the slot map the expectations are built from.
        val slots = ReThis.connect(seed).use { it.clusterSlots() }
        val slot = CRC16.lookup(key.toByteArray()) % 16384
        val range = slots.ranges.first { slot in it.start..it.end }
        // Nodes are compared by the id CLUSTER MYID answers.
        val master = setOf(range.master.id)
        val replicas = range.replicas.map { it.id }.toSet()
        val allReplicas = slots.ranges.flatMap { r -> r.replicas.map { it.id } }.toSet()
        val all = slots.ranges.map { it.master.id }.toSet() + allReplicas
        // Each strategy maps to a check on the set of ids that answered 30 reads: Master and
        // MasterPreferred only the slot's master, Replica and ReplicaPreferred exactly the slot's
        // replicas, AnyReplica some replicas of any slots, Any more than one node, LowestLatency
        // one node alone.
        val expected: Map<ReadFromStrategy, (Set<String>) -> Boolean> = mapOf(
            ReadFrom.Master to { it == master },
            ReadFrom.MasterPreferred to { it == master },
            ReadFrom.Replica to { it == replicas },
            ReadFrom.ReplicaPreferred to { it == replicas },
            ReadFrom.AnyReplica to { it.isNotEmpty() && allReplicas.containsAll(it) },
            ReadFrom.Any to { it.size > 1 && all.containsAll(it) },
            ReadFrom.LowestLatency to { it.size == 1 && all.containsAll(it) },
        )
        // A fresh client for every strategy and protocol pair, so no pool or snapshot carries
        // over.
        for ((strategy, check) in expected) for (protocol in protocols) {
            ReThis.connect(seed, ReThisConfig(protocol = protocol, readFrom = strategy)).use { client ->
                val answered = (1..30).map { (client.at(key, RedisOperation.READ, "CLUSTER", "MYID") as RType.Str).value }.toSet()
                assertTrue(check(answered), "$strategy in $protocol answered from $answered")
                // A keyed read is answered too: replicas take reads after READONLY, and a MOVED reply is followed.
                repeat(10) { assertEquals(0L, client.strlen(key)) }
                // Writes go to the slot's master whatever the strategy.
                assertEquals(range.master.id, (client.at(key, RedisOperation.WRITE, "CLUSTER", "MYID") as RType.Str).value)
            }
        }
    }

    @Test
    fun aRequestWithoutSlotFollowsMovedToTheOwner(): Unit = runBlocking {
        // A sharded channel, whose slot decides which master delivers its messages.
        val channel = "sc:{a}"
        val slot = CRC16.lookup(channel.toByteArray()) % 16384
        ReThis.connect(seed).use { client ->
            val ranges = client.clusterSlots().ranges
            // The master that owns the channel's slot, where the subscriber must listen.
            val owner = ranges.first { slot in it.start..it.end }.master
            // The request carries no slot, so it goes to the first master, which answers MOVED.
            assertTrue(owner.id != ranges.first().master.id)
            // A raw socket subscribes, so delivery is seen outside the client; its reads give up
            // after 5 seconds.
            Socket(TestServers.HOST, owner.port).use { subscriber ->
                subscriber.soTimeout = 5_000
                // SSUBSCRIBE in hand-written RESP: a two-element array of bulk strings, SSUBSCRIBE
                // being 10 bytes long.
                subscriber.getOutputStream().write("*2\r\n\$10\r\nSSUBSCRIBE\r\n\$${channel.length}\r\n$channel\r\n".toByteArray())
                // Consumes the subscribe confirmation so the next read sees the published message.
                subscriber.getInputStream().read(ByteArray(256))
                // encode, not encodeWithSlot, gives a request that carries no slot.
                val request = SPublishCommandCodec.encode(client.cfg.charset, channel, "m")
                // The reply 1 counts the one subscriber, so the message reached the owner after
                // the client followed the first master's MOVED reply.
                assertEquals(1L, SPublishCommandCodec.decode(client.topology.handle(request), client.cfg.charset))
                val received = ByteArray(256).let { it.decodeToString(0, subscriber.getInputStream().read(it)) }
                // The push ends with the payload m as a one-byte bulk string.
                assertTrue(received.contains("smessage") && received.endsWith("\$1\r\nm\r\n"), received)
            }
        }
    }

    @Test
    fun slotAwareEncodingsCarryTheSlotOfTheirKeys(): Unit = runBlocking {
        // Both keys carry the hash tag {a}, so they share one slot and multi-key encodings have a
        // single slot to carry.
        val (key, other) = "sc:{a}" to "other:{a}"
        ReThis.connect(seed).use { c ->
            val cs = c.cfg.charset
            // The server's own CLUSTER KEYSLOT answer is the reference for every encoding.
            val slot = c.send(ClusterKeySlotCommandCodec.encode(cs, key), ClusterKeySlotCommandCodec::decode).toInt()
            val requests = listOf(
                SPublishCommandCodec.encodeWithSlot(cs, key, "m"),
                JsonStrAppendCommandCodec.encodeWithSlot(cs, key, "\"x\"", null),
                BfMAddCommandCodec.encodeWithSlot(cs, key, "x"),
                CmsInfoCommandCodec.encodeWithSlot(cs, key),
                CmsMergeCommandCodec.encodeWithSlot(cs, key, arrayOf(other), emptyList()),
                CfAddCommandCodec.encodeWithSlot(cs, key, "x"),
                TDigestMaxCommandCodec.encodeWithSlot(cs, key),
                TDigestMergeCommandCodec.encodeWithSlot(cs, key, other, compression = null, override = null),
                TsGetCommandCodec.encodeWithSlot(cs, key, null),
                TsMAddCommandCodec.encodeWithSlot(cs, TsSample(key, "*", 1.0), TsSample(other, "*", 2.0)),
                TsDeleteRuleCommandCodec.encodeWithSlot(cs, key, other),
                FtSugLenCommandCodec.encodeWithSlot(cs, key),
            )
            // Every encoding must have computed the same slot as the server.
            assertEquals(List(requests.size) { slot }, requests.map { it.computedSlot })
        }
    }

    @Test
    fun aReplicaSeedStillSendsReadonly(): Unit = runBlocking {
        val key = "cluster:replica-seed"
        val slot = CRC16.lookup(key.toByteArray()) % 16384
        // single() also requires the slot to have exactly one replica.
        val replica = ReThis.connect(seed).use { c -> c.clusterSlots().ranges.first { slot in it.start..it.end }.replicas.single() }
        // The replica is the only seed, so the client first meets it through a read-write pool
        // while reading CLUSTER SLOTS.
        val address = Address.Cluster(listOf(Node(TestServers.HOST, replica.port)))
        // With ReadFrom.Replica the keyed read goes to that replica through the separate read-only
        // pool that TopologyManager keeps per node and mode.
        ReThis.connect(address, ReThisConfig(readFrom = ReadFrom.Replica)).use { client ->
            // The script runs where the keyed read is served; without READONLY the replica answers MOVED to its master.
            assertEquals(RType.Str(replica.id), client.evalRo("return redis.call('CLUSTER','MYID')", key, arg = emptyList()))
        }
    }

    @Test
    fun clusterCommands(): Unit = runBlocking {
        for (protocol in protocols) ReThis.connect(seed, ReThisConfig(protocol = protocol)).use { c ->
            val slots = c.clusterSlots()
            // The shared cluster splits the 16384 slots over three masters; sorting makes the
            // order of the reply irrelevant.
            assertEquals(listOf(0..5460, 5461..10922, 10923..16383), slots.ranges.map { it.start..it.end }.sortedBy { it.first })
            // One replica per master, six nodes in all.
            assertTrue(slots.ranges.all { it.replicas.size == 1 })
            // A keyless command goes to the first master.
            val myId = c.send(ClusterMyIdCommandCodec.encode(c.cfg.charset), ClusterMyIdCommandCodec::decode)
            // The range whose master answered, to learn that master's replica.
            val mine = slots.ranges.first { it.master.id == myId }
            val replicaLines = c.clusterSlaves(myId)
            // Each line of CLUSTER SLAVES starts with the replica's id.
            assertEquals(mine.replicas.single().id, replicaLines.single().substringBefore(' '))
            // An id that names no node gives an error reply, seen as UnexpectedResponseType.
            assertFailsWith<UnexpectedResponseType> { c.clusterSlaves("0".repeat(40)) }
            // A healthy cluster holds no failure reports about this master.
            assertEquals(0L, c.send(ClusterCountFailureReportsCommandCodec.encode(c.cfg.charset, myId), ClusterCountFailureReportsCommandCodec::decode))
            // For the server the hash tag alone decides the slot, and the timestamp keeps the key
            // new on each run.
            val key = "{cluster:count}${System.nanoTime()}"
            val slot = CRC16.lookup(key.toByteArray()) % 16384
            // The client's CRC16 slot must equal the one the server computes.
            assertEquals(slot.toLong(), c.send(ClusterKeySlotCommandCodec.encode(c.cfg.charset, key), ClusterKeySlotCommandCodec::decode))
            // withSlot routes the count to the slot's master, since a node counts only the keys it
            // holds itself.
            val before = c.send(ClusterCountKeysInSlotCommandCodec.encode(c.cfg.charset, slot.toLong()) withSlot slot, ClusterCountKeysInSlotCommandCodec::decode)
            c.set(key, "v", arrayOf(SetOption.PX(60_000)))
            // The SET of the new key raises the count by exactly one.
            assertEquals(before + 1, c.send(ClusterCountKeysInSlotCommandCodec.encode(c.cfg.charset, slot.toLong()) withSlot slot, ClusterCountKeysInSlotCommandCodec::decode))
            assertTrue(c.send(ClusterInfoCommandCodec.encode(c.cfg.charset), ClusterInfoCommandCodec::decode).startsWith("cluster_state:ok"))
            // With six nodes each node keeps an outbound and an inbound link to each of its 5
            // peers, 10 entries in all, so halving gives 5.
            assertEquals(5, c.send(ClusterLinksCommandCodec.encode(c.cfg.charset), ClusterLinksCommandCodec::decode).size / 2)
            // ASKING, READONLY and READWRITE each answer OK, decoded as true.
            assertTrue(c.send(AskingCommandCodec.encode(c.cfg.charset), AskingCommandCodec::decode))
            assertTrue(c.readOnly())
            assertTrue(c.readWrite())
        }
        // The commands that change the topology run on a cluster of our own: one master, one replica.
        Servers().use { servers ->
            val (master, replica) = 18221 to 18222
            // Both start as cluster nodes that know nothing of each other, with a node timeout of
            // 2000 ms.
            listOf(master, replica).forEach { servers.redis(it, "--cluster-enabled", "yes", "--cluster-node-timeout", "2000") }
            val masterId = node(master, RespVer.V3) {
                // Retried until the new server answers; it then takes all 16384 slots.
                until("cluster master") { raw("CLUSTER", "ADDSLOTSRANGE", "0", "16383") == RType.Str("OK") }
                // A node whose epoch is 0 takes a new one; the new master below already has the highest.
                assertTrue(send(ClusterBumpEpochCommandCodec.encode(cfg.charset), ClusterBumpEpochCommandCodec::decode))
                // MEET introduces the second server so the two join one cluster.
                raw("CLUSTER", "MEET", TestServers.HOST, "$replica")
                // The master's id is the block's value, needed to make the other node its replica.
                send(ClusterMyIdCommandCodec.encode(cfg.charset), ClusterMyIdCommandCodec::decode)
            }
            node(replica, RespVer.V3) {
                // REPLICATE fails until the handshake begun by MEET has taught this node the
                // master's id, so it is retried.
                until("replica") { raw("CLUSTER", "REPLICATE", masterId) == RType.Str("OK") }
                // For a replica the fourth element of ROLE is the link state, connected once
                // replication runs.
                until("replica link") { (raw("ROLE") as RType.Arr).value[3] == RType.Str("connected") }
                // The replica takes the master's place, and the old master becomes its replica.
                assertTrue(send(ClusterFailoverCommandCodec.encode(cfg.charset, ClusterFailoverOption.TAKEOVER), ClusterFailoverCommandCodec::decode))
                // TAKEOVER promotes without the old master's agreement; the role change is awaited
                // before going on.
                until("failover") { (raw("ROLE") as RType.Arr).value[0] == RType.Str("master") }
                assertEquals(false, send(ClusterBumpEpochCommandCodec.encode(cfg.charset), ClusterBumpEpochCommandCodec::decode))
                // Removes slots 0 to 99 and 200 to 299, 200 slots in all.
                assertTrue(send(ClusterDelSlotsRangeCommandCodec.encode(cfg.charset, SlotRange(0, 99), SlotRange(200, 299)), ClusterDelSlotsRangeCommandCodec::decode))
                // 16384 − 200 = 16184 slots stay assigned.
                assertTrue(send(ClusterInfoCommandCodec.encode(cfg.charset), ClusterInfoCommandCodec::decode).contains("cluster_slots_assigned:16184"))
                // The old master, now a replica, is forgotten by this node.
                assertTrue(send(ClusterForgetCommandCodec.encode(cfg.charset, masterId), ClusterForgetCommandCodec::decode))
                // The second FORGET fails because the node is no longer known.
                assertFailsWith<UnexpectedResponseType> { send(ClusterForgetCommandCodec.encode(cfg.charset, masterId), ClusterForgetCommandCodec::decode) }
            }
        }
    }

    @Test
    fun sentinelCommands(): Unit = runBlocking {
        // The shared sentinel, reached in each protocol through a standalone client.
        for (protocol in protocols) node(TestServers.SENTINEL, protocol) {
            // The sentinel watching mymaster can reach a quorum; an unknown master name gives an
            // error reply instead.
            assertTrue(sentinelCkQuorum("mymaster"))
            assertFailsWith<UnexpectedResponseType> { sentinelCkQuorum("sentinel:nomaster") }
            // Sentinel configuration comes back as a map of name to value.
            assertEquals(mapOf("resolve-hostnames" to "no"), sentinelConfigGet("resolve-hostnames"))
            // The master's address comes as host and port strings.
            assertEquals(listOf(TestServers.HOST, "${TestServers.SENTINEL_MASTER}"), send(SentinelGetMasterAddrCommandCodec.encode(cfg.charset, "mymaster"), SentinelGetMasterAddrCommandCodec::decode))
            // A node's description is a flat array of names and values in RESP2, a map in RESP3.
            fun words(entry: RType) = (entry as? RType.Map)?.value?.let { it.keys + it.values } ?: (entry as RType.Arr).value
            assertTrue(RType.Str("mymaster") in words(send(SentinelMastersCommandCodec.encode(cfg.charset), SentinelMastersCommandCodec::decode).single()))
            // A sentinel's id is 40 characters long.
            assertEquals(40, send(SentinelMyIdCommandCodec.encode(cfg.charset), SentinelMyIdCommandCodec::decode).length)
            // Epoch 0 with run id * asks for no vote: the reply says the master is not down, names
            // no leader and gives leader epoch 0.
            assertEquals(
                RType.Arr(listOf(RType.Num(0), RType.Str("*"), RType.Num(0))),
                send(SentinelIsMasterDownByAddrCommandCodec.encode(cfg.charset, TestServers.HOST, TestServers.SENTINEL_MASTER.toLong(), 0, "*"), SentinelIsMasterDownByAddrCommandCodec::decode),
            )
            // Without options SENTINEL DEBUG lists its parameters, INFO-PERIOD among them.
            assertTrue(RType.Str("INFO-PERIOD") in words(sentinelDebug()))
        }
        // The commands that change what a sentinel watches run on a set of our own.
        Servers().use { servers ->
            servers.sentinelSet(18211, "spare")
            // Master on 18211, replica on 18212 and a sentinel on 18213 watching them as spare;
            // each pass of this loop talks to that sentinel.
            for (protocol in protocols) node(18213, protocol) {
                // Waits until the new sentinel reports the master's host and port.
                until("sentinel") { send(SentinelGetMasterAddrCommandCodec.encode(cfg.charset, "spare"), SentinelGetMasterAddrCommandCodec::decode).size == 2 }
                assertTrue(send(SentinelSimulateFailureCommandCodec.encode(cfg.charset, SentinelSimulateFailureMode.CRASH_AFTER_PROMOTION), SentinelSimulateFailureCommandCodec::decode))
                assertTrue(sentinelConfigSet("resolve-hostnames", "yes"))
                assertEquals(mapOf("resolve-hostnames" to "yes"), sentinelConfigGet("resolve-hostnames"))
                // RESET answers the number of masters reset: 1 here and 0 for an unknown name,
                // decoded as true and false.
                assertTrue(send(SentinelResetCommandCodec.encode(cfg.charset, "spare"), SentinelResetCommandCodec::decode))
                assertEquals(false, send(SentinelResetCommandCodec.encode(cfg.charset, "sentinel:none"), SentinelResetCommandCodec::decode))
                // After REMOVE the sentinel no longer knows spare, so its address comes back
                // empty.
                assertTrue(send(SentinelRemoveCommandCodec.encode(cfg.charset, "spare"), SentinelRemoveCommandCodec::decode))
                assertEquals(emptyList(), send(SentinelGetMasterAddrCommandCodec.encode(cfg.charset, "spare"), SentinelGetMasterAddrCommandCodec::decode))
                // Monitoring spare again lets the next protocol's pass find it.
                raw("SENTINEL", "MONITOR", "spare", TestServers.HOST, "18211", "1")
            }
        }
    }

    @Test
    fun sentinelClientFollowsAFailover(): Unit = runBlocking {
        // Master on 18201, replica on 18202 and sentinel on 18203, watched as failover.
        Servers().use { servers ->
            servers.sentinelSet(18201, "failover")
            node(18203) {
                // The client's snapshot skips a replica the sentinel has not yet connected to.
                until("sentinel") { (raw("SENTINEL", "REPLICAS", "failover") as RType.Arr).value.let { it.isNotEmpty() && "disconnected" !in "$it" } }
                // Shorter periods, so that the old master is told to follow the new one sooner.
                assertEquals(RType.Str("OK"), sentinelDebug(SentinelDebugOption("info-period", 200), SentinelDebugOption("publish-period", 200)))
            }
            // Only the sentinel is given; the client asks it for the master and its replicas.
            val address = Address.Sentinel("failover", listOf(Node(TestServers.HOST, 18203)))
            // ReadFrom.Replica sends reads to 18202 while writes go to the master.
            ReThis.connect(address, ReThisConfig(readFrom = ReadFrom.Replica)).use { client ->
                suspend fun port(operation: RedisOperation) = (client.at("", operation, "CONFIG", "GET", "port") as RType.Arr).value[1]
                // The key is new, so writing abc at offset 0 gives 3.
                assertEquals(3L, client.setRange("sentinel:a", 0, "abc"))
                assertEquals(RType.Str("18201"), port(RedisOperation.WRITE))
                assertEquals(RType.Str("18202"), port(RedisOperation.READ))
                // The sentinel promotes 18202 and makes 18201 its replica.
                node(18203) { assertTrue(sentinelFailover("failover")) }
                // Waits until 18201 reports itself a replica.
                node(18201) { until("old master demoted") { (raw("ROLE") as RType.Arr).value[0] == RType.Str("slave") } }
                // 6 = the 3 bytes written before the failover, replicated to 18202, plus def
                // written at offset 3.
                assertEquals(6L, client.setRange("sentinel:a", 3, "def"))
                // Writes now reach 18202, the new master.
                assertEquals(RType.Str("18202"), port(RedisOperation.WRITE))
            }
        }
    }

    /**
     * Sends through the client's routing and retries, then decodes the reply with the given
     * decoder.
     */
    private suspend fun <T> ReThis.send(request: CommandRequest, decode: (Buffer, Charset) -> T): T = decode(topology.handle(request), cfg.charset)

    /**
     * A client of one server only, closed when the block returns.
     */
    private suspend fun <T> node(port: Int, protocol: RespVer = RespVer.V2, block: suspend ReThis.() -> T): T =
        ReThis.connect(Address.Standalone(TestServers.HOST, port), ReThisConfig(protocol = protocol)).use { it.block() }

    /** Waits until [check] holds, for at most 30 seconds. */
    private suspend fun until(what: String, check: suspend () -> Boolean) {
        // 30 seconds in nanoseconds.
        val deadline = System.nanoTime() + 30_000_000_000L
        // An exception in check counts as false, so a node that is not up yet is polled again
        // every 100 ms.
        while (!runCatching { check() }.getOrDefault(false)) {
            if (System.nanoTime() > deadline) fail("no $what after 30 s")
            delay(100)
        }
    }

    /** Redis servers of a test's own, in a temporary directory; closing stops them and deletes it. */
    private class Servers : AutoCloseable {
        /**
         * Holds the nodes files, the sentinel configuration and one log per process, all deleted
         * on close.
         */
        private val dir = createTempDirectory("rethis-cluster").toFile()
        private val processes = mutableListOf<Process>()

        /**
         * Each server saves nothing to disk and gets a nodes file named after its port, so two
         * cluster nodes in one directory do not share one.
         */
        fun redis(port: Int, vararg extra: String) =
            start("redis-server", "--port", "$port", "--bind", TestServers.HOST, "--save", "", "--appendonly", "no", "--dir", dir.path, "--cluster-config-file", "nodes-$port.conf", *extra)

        /** A master on [port], its replica on port + 1, and a sentinel on port + 2 watching it as [name]. */
        fun sentinelSet(port: Int, name: String) {
            redis(port)
            redis(port + 1, "--replicaof", TestServers.HOST, "$port")
            // redis-sentinel is started from a configuration file it can rewrite.
            val conf = File(dir, "sentinel-${port + 2}.conf")
            // Quorum 1 lets the single sentinel act alone; the master counts as down after 1 s,
            // and a failover times out after 5 s.
            conf.writeText(
                listOf(
                    "port ${port + 2}", "bind ${TestServers.HOST}", "dir ${dir.path}", "sentinel resolve-hostnames no",
                    "sentinel monitor $name ${TestServers.HOST} $port 1", "sentinel down-after-milliseconds $name 1000",
                    "sentinel failover-timeout $name 5000",
                ).joinToString("\n"),
            )
            start("redis-sentinel", conf.path)
        }

        private fun start(vararg command: String) {
            // Output and errors go to a log named by the process's index: 0.log, 1.log and so on.
            processes += ProcessBuilder(*command).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "${processes.size}.log")).start()
        }

        override fun close() {
            // All processes get the stop signal first, so they shut down together, then each has
            // 10 s before it is killed forcibly.
            processes.forEach { it.destroy() }
            processes.forEach { if (!it.waitFor(10, TimeUnit.SECONDS)) it.destroyForcibly() }
            dir.deleteRecursively()
        }
    }
}
