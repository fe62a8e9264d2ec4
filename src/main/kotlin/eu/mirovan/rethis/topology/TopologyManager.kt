package eu.mirovan.rethis.topology

import eu.mirovan.rethis.codecs.cluster.AskingCommandCodec
import eu.mirovan.rethis.codecs.cluster.ClusterSlotsCommandCodec
import eu.mirovan.rethis.codecs.connection.EchoCommandCodec
import eu.mirovan.rethis.codecs.sentinel.SentinelGetMasterAddrCommandCodec
import eu.mirovan.rethis.providers.ConnectionProvider
import eu.mirovan.rethis.providers.rawCommand
import eu.mirovan.rethis.shared.decoders.general.BulkErrorDecoder
import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.decoders.general.SimpleErrorDecoder
import eu.mirovan.rethis.shared.response.cluster.Cluster
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.EMPTY_BUFFER
import eu.mirovan.rethis.types.Address
import eu.mirovan.rethis.types.Node
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.common.ClusterSnapshot
import eu.mirovan.rethis.types.common.ReadFrom
import eu.mirovan.rethis.types.common.SentinelSnapshot
import eu.mirovan.rethis.types.common.Snapshot
import eu.mirovan.rethis.types.coroutine.CoLocalConn
import eu.mirovan.rethis.types.coroutine.CoPipelineCtx
import eu.mirovan.rethis.types.interfaces.CommandOutcome
import io.ktor.network.selector.SelectorManager
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.measureTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

/** A cluster node answered MOVED or ASK: the slot is served by [node]. */
internal class RedirectException(val ask: Boolean, val slot: Int, val node: Node, message: String) : RuntimeException(message)

/**
 * Knows the nodes of a standalone server, a Sentinel-watched master and its replicas, or a
 * Redis Cluster, routes each request to one, and runs [handle] for every command function.
 */
public class TopologyManager internal constructor(public val cfg: ReThisConfig, private val address: Address) {
    private val selector = SelectorManager(Dispatchers.IO)
    private val providers = mutableMapOf<Pair<Node, Boolean>, ConnectionProvider>()
    private val refreshLock = Mutex()

    @Volatile
    private var snapshot: Snapshot? = null

    @Volatile
    private var standalone: ConnectionProvider? = null

    /** Reads the topology; for a standalone server this only records its address. */
    internal suspend fun start() {
        when (address) {
            is Address.Standalone -> standalone = provider(Node(address.host, address.port))
            else -> refresh()
        }
    }

    /** Writes go to the master (of the request's slot); reads to the node [ReThisConfig.readFrom] picks. */
    public suspend fun route(request: CommandRequest): ConnectionProvider {
        standalone?.let { return it }
        val current = snapshot ?: refresh()
        val strategy = when (request.operation) {
            RedisOperation.READ, RedisOperation.BLOCKING_READ -> cfg.readFrom
            else -> ReadFrom.Master
        }
        return strategy.pick(request, current)
    }

    /**
     * Follows an ASK redirect on the node named; after a MOVED redirect or a failed connection
     * reads the topology again, and sends a MOVED request on to the node named. Everything else is
     * thrown on to the retry loop.
     */
    public suspend fun handleFailure(request: CommandRequest, cause: Throwable): Buffer {
        if (cause is RedirectException && cause.ask) {
            return provider(cause.node).withConnection { connection ->
                connection.doRequest(AskingCommandCodec.encode(cfg.charset).data)
                connection.doRequest(request.data)
            }
        }
        if (standalone == null && (cause is RedirectException || cause is IOException)) {
            runCatching { refresh() }.onFailure { if (it is CancellationException) throw it; cause.addSuppressed(it) }
        }
        if (cause is RedirectException) return provider(cause.node).execute(request)
        throw cause
    }

    /**
     * Sends one command: queued inside a pipeline, on the held connection inside a transaction or
     * a local block, else on the routed node, with retries, backoff and the metrics report.
     */
    public suspend fun handle(request: CommandRequest): Buffer {
        // Commands queued in a pipeline or a transaction are not observed on their own.
        val initialCtx = currentCoroutineContext()
        val observe = initialCtx[CoPipelineCtx] == null && initialCtx[CoLocalConn]?.isTx != true
        val obs = if (observe) cfg.metricsRecorder?.commandStarted(request.command) else null
        var attempts = 0

        suspend fun attempt(index: Int): Buffer {
            attempts = index + 1
            val currentCoCtx = currentCoroutineContext()
            val coLocalConn = currentCoCtx[CoLocalConn]
            val coPipeline = currentCoCtx[CoPipelineCtx]
            return runCatching {
                when {
                    coPipeline != null -> {
                        coPipeline.pipelined.add(request)
                        warnOfSubstitution()
                        EMPTY_BUFFER
                    }

                    coLocalConn != null -> {
                        val response = coLocalConn.connection.doRequest(request.data)
                        // The first byte is peeked to tell error replies apart from normal ones.
                        when (val code = RespCode.fromCode(response[0])) {
                            RespCode.SIMPLE_ERROR -> SimpleErrorDecoder.decode(response.apply { skip(1) }, cfg.charset, code)
                            RespCode.BULK_ERROR -> BulkErrorDecoder.decode(response.apply { skip(1) }, cfg.charset, code)
                            // Inside a transaction the reply is only the QUEUED acknowledgement.
                            else -> if (!coLocalConn.isTx) response else EMPTY_BUFFER.also { warnOfSubstitution() }
                        }
                    }

                    else -> route(request).execute(request).also { checkRedirect(it) }
                }
            }.getOrElse { handleFailure(request, it) }
        }

        val response = try {
            val logger = cfg.loggerFactory.get("eu.mirovan.rethis.ReThis")
            var currentDelay = cfg.retry.initialDelay.inWholeMilliseconds
            var ex: Exception? = null

            run retry@{
                repeat(cfg.retry.times - 1) { index ->
                    val attemptNo = index + 1
                    if (logger.isTraceEnabled) logger.trace("Attempt $attemptNo of ${cfg.retry.times}")
                    try {
                        return@retry attempt(index)
                    } catch (e: Exception) {
                        logger.debug("Caught exception at $attemptNo attempt", e)
                        val previous = ex
                        if (previous == null) ex = e else previous.addSuppressed(e)
                        delay(currentDelay)
                    }
                    currentDelay = (currentDelay * cfg.retry.factor).toLong()
                        .coerceAtMost(cfg.retry.maxDelay.inWholeMilliseconds)
                }
                // With retry.times of 1 or less the loop is skipped and only this attempt runs; else
                // it is the last of the times attempts, and its failure joins the first one's.
                try {
                    attempt((cfg.retry.times - 1).coerceAtLeast(0))
                } catch (e: Exception) {
                    // A cancellation or timeout is thrown as it is, so it is reported as one.
                    if (e is CancellationException) throw e
                    ex?.addSuppressed(e)
                    throw ex ?: e
                }
            }.also { obs?.completed(attempts, CommandOutcome.OK) }
        } catch (e: Throwable) {
            obs?.completed(attempts, classifyCommandOutcome(e))
            throw e
        }
        return response
    }

    private fun warnOfSubstitution() {
        val logger = cfg.loggerFactory.get("eu.mirovan.rethis.topology.TopologyManager")
        if (logger.isDebugEnabled) {
            logger.debug(
                "Response substituted to EMPTY_BUFFER and will be handled as default response since it been executed in special construction",
            )
        }
    }

    /** Turns a `-MOVED slot host:port` or `-ASK slot host:port` reply into a [RedirectException]. */
    private fun checkRedirect(reply: Buffer) {
        if (reply.size == 0L || reply[0] != '-'.code.toByte()) return
        val text = reply.copy().apply { skip(1) }.readByteArray().decodeToString().trim()
        val parts = text.split(' ')
        if (parts.size == 3 && (parts[0] == "MOVED" || parts[0] == "ASK")) {
            val host = parts[2].substringBeforeLast(':')
            throw RedirectException(parts[0] == "ASK", parts[1].toInt(), Node(host, parts[2].substringAfterLast(':').toInt()), text)
        }
    }

    /** One pool per node and mode, so that a replica's connections send READONLY however its node was first met. */
    private fun provider(node: Node, readOnly: Boolean = false): ConnectionProvider =
        synchronized(providers) { providers.getOrPut(node to readOnly) { ConnectionProvider(node.host, node.port, cfg, selector, readOnly) } }

    /** Reads the topology again from the first node that answers, and publishes the new snapshot. */
    private suspend fun refresh(): Snapshot = refreshLock.withLock {
        var failure: Throwable? = null
        val seeds = when (address) {
            is Address.Cluster -> address.seeds + (snapshot?.providers?.map { Node(it.host, it.port) } ?: emptyList())
            is Address.Sentinel -> address.sentinels
            is Address.Standalone -> error("A standalone server has no topology to read")
        }
        for (seed in seeds.distinct()) {
            try {
                val built = if (address is Address.Sentinel) readSentinel(seed, address.masterName) else readCluster(seed)
                built.providers.forEachIndexed { index, provider ->
                    runCatching { measureTime { provider.execute(EchoCommandCodec.encode(cfg.charset, "latency")) } }
                        .onSuccess { built.latencies[index] = it }
                }
                snapshot = built
                return@withLock built
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failure = failure?.apply { addSuppressed(e) } ?: e
            }
        }
        throw IOException("No node of $address answered", failure)
    }

    private suspend fun readCluster(seed: Node): ClusterSnapshot {
        val cluster = ClusterSlotsCommandCodec.decode(provider(seed).execute(ClusterSlotsCommandCodec.encode(cfg.charset)), cfg.charset)
        fun nodeOf(node: Cluster.Node) = Node(node.host.ifEmpty { seed.host }, node.port)
        val masters = cluster.ranges.map { nodeOf(it.master) }.distinct()
        val replicas = cluster.ranges.flatMap { range -> range.replicas.map { nodeOf(it) } }.distinct() - masters.toSet()
        val nodes = masters + replicas
        val slotOwner = IntArray(SLOTS)
        val replicaIndices = Array(SLOTS) { IntArray(0) }
        cluster.ranges.forEach { range ->
            val owner = nodes.indexOf(nodeOf(range.master))
            val rangeReplicas = range.replicas.map { nodes.indexOf(nodeOf(it)) }.toIntArray()
            for (slot in range.start..range.end) {
                slotOwner[slot] = owner
                replicaIndices[slot] = rangeReplicas
            }
        }
        val all = masters.map { provider(it) } + replicas.map { provider(it, readOnly = true) }
        return ClusterSnapshot(slotOwner, replicaIndices, all.toTypedArray())
    }

    private suspend fun readSentinel(sentinel: Node, masterName: String): SentinelSnapshot {
        val asked = provider(sentinel)
        val (host, port) = SentinelGetMasterAddrCommandCodec.decode(
            asked.execute(SentinelGetMasterAddrCommandCodec.encode(cfg.charset, masterName)),
            cfg.charset,
        )
        val replicasReply = asked.execute(rawCommand(cfg.charset, "SENTINEL", "REPLICAS", masterName, operation = RedisOperation.READ))
        val replicas = (RTypeDecoder.decode(replicasReply, cfg.charset) as RType.Arr).value.mapNotNull { entry ->
            val fields = fieldsOf(entry)
            Node(fields.getValue("ip"), fields.getValue("port").toInt())
                .takeUnless { fields["flags"].orEmpty().split(',').any { it == "s_down" || it == "o_down" || it == "disconnected" } }
        }
        val master = provider(Node(host, port.toInt()))
        return SentinelSnapshot(0, (listOf(master) + replicas.map { provider(it) }).toTypedArray())
    }

    /** A sentinel's description of a node: a flat array of names and values in RESP2, a map in RESP3. */
    private fun fieldsOf(entry: RType): Map<String, String> = when (entry) {
        is RType.Map -> entry.value.entries.associate { (it.key as RType.Str).value to (it.value as RType.Str).value }
        is RType.Arr -> entry.value.chunked(2).associate { (it[0] as RType.Str).value to (it[1] as RType.Str).value }
        else -> throw UnexpectedResponseType("Expected [ARRAY, MAP] but got $entry", null)
    }

    internal suspend fun close() {
        synchronized(providers) { providers.values.toList() }.forEach { it.close() }
        selector.close()
    }

    private companion object {
        const val SLOTS = 16384
    }
}

/** The same as [TopologyManager.handle]. */
public suspend fun handle(topology: TopologyManager, request: CommandRequest): Buffer = topology.handle(request)

/** Tells how a failed command ended, for the metrics report. */
public fun classifyCommandOutcome(e: Throwable): CommandOutcome = when (e) {
    is TimeoutCancellationException -> CommandOutcome.TIMEOUT
    is CancellationException -> CommandOutcome.CANCELLED
    is RedisError, is UnexpectedResponseType, is RedirectException -> CommandOutcome.SERVER_ERROR
    is IOException -> CommandOutcome.CONNECTION_ERROR
    else -> CommandOutcome.FAILURE
}
