package eu.mirovan.rethis

import eu.mirovan.rethis.providers.rawCommand
import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.topology.TopologyManager
import eu.mirovan.rethis.types.Address
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.coroutine.CoLocalConn
import eu.mirovan.rethis.types.coroutine.CoPipelineCtx
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.io.Buffer

/**
 * A Redis client: a standalone server, a Redis Cluster or a Sentinel-watched master, as [address]
 * says. Commands are the `suspend` extension functions under `eu.mirovan.rethis.command`.
 */
public class ReThis private constructor(public val cfg: ReThisConfig, address: Address) : AutoCloseable {
    public val topology: TopologyManager = TopologyManager(cfg, address)

    /**
     * Runs [block] with its commands queued, then sends them together, each to its node, and
     * returns their replies in order; an error reply is an [RType.Err] in its place.
     */
    public suspend fun pipeline(block: suspend ReThis.() -> Unit): List<RType> {
        val queued = CoPipelineCtx()
        withContext(queued) { block() }
        val requests = queued.pipelined
        val replies = arrayOfNulls<RType>(requests.size)
        coroutineScope {
            requests.indices.groupBy { topology.route(requests[it]) }.map { (provider, indices) ->
                async {
                    val answers = provider.withConnection { connection -> connection.doRequests(indices.map { requests[it].data }) }
                    indices.zip(answers).forEach { (index, answer) -> replies[index] = reply(answer) }
                }
            }.awaitAll()
        }
        return replies.map { it!! }
    }

    /**
     * Runs [block] between MULTI and EXEC on one connection to the master and returns EXEC's
     * replies; a command refused while queueing throws at once, and DISCARD is sent when [block]
     * throws.
     */
    public suspend fun transaction(block: suspend ReThis.() -> Unit): List<RType> =
        topology.route(command("MULTI")).withConnection { connection ->
            expectOk(connection.doRequest(command("MULTI").data))
            try {
                withContext(CoLocalConn(connection, isTx = true)) { block() }
            } catch (e: Throwable) {
                expectOk(connection.doRequest(command("DISCARD").data))
                throw e
            }
            when (val result = reply(connection.doRequest(command("EXEC").data))) {
                is RType.Arr -> result.value
                is RType.Err -> throw RedisError(result.message)
                else -> emptyList()
            }
        }

    /** Closes every connection. */
    override fun close() {
        runBlocking { topology.close() }
    }

    private fun command(name: String) = rawCommand(cfg.charset, name)

    private fun reply(buffer: Buffer): RType = RTypeDecoder.read(buffer, cfg.charset, RespCode.fromCode(buffer.readByte()))

    private fun expectOk(buffer: Buffer) {
        (reply(buffer) as? RType.Err)?.let { throw RedisError(it.message) }
    }

    public companion object {
        /** Connects to [address]; [ReThisConfig.withSlots] is set for a cluster and cleared otherwise. */
        public suspend fun connect(address: Address, cfg: ReThisConfig = ReThisConfig()): ReThis =
            ReThis(cfg.copy(withSlots = address is Address.Cluster), address).also { it.topology.start() }
    }
}
