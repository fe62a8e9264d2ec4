package eu.mirovan.rethis.types.common

import eu.mirovan.rethis.providers.ConnectionProvider
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.types.interfaces.ReadFromStrategy

/**
 * Strategies for choosing which node of a replication topology handles a command.
 *
 * All strategies operate on an in-memory [Snapshot] of the current topology and never perform I/O.
 *
 * For sharded (cluster) topologies the routing decision uses the cached slot map:
 * [CommandRequest.computedSlot] is matched against [ClusterSnapshot.slotOwner] and
 * [ClusterSnapshot.replicaIndices]. Commands without a computed slot fall back to the
 * first provider in the snapshot.
 */
sealed class ReadFrom : ReadFromStrategy {

    /**
     * Always route to the master.
     *
     * For cluster: routes to the slot owner.
     * For sentinel: routes to masterIdx.
     */
    object Master : ReadFromStrategy {
        /**
         * The cluster branch treats slotOwner entries as indices into providers. A request without
         * a computed slot goes to the first provider.
         */
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider =
            when (snapshot) {
                is SentinelSnapshot -> snapshot.providers[snapshot.masterIdx]

                is ClusterSnapshot ->
                    request.computedSlot?.let { snapshot.providers[snapshot.slotOwner[it]] }
                        ?: snapshot.providers.first()
            }
    }

    /**
     * Route to the master if it has a spare connection, otherwise to a replica.
     * If picking a replica fails, the master is used.
     */
    object MasterPreferred : ReadFromStrategy {
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider {
            // This is resolved outside runCatching, so a failure in Master.pick propagates and the
            // fallback always has a master to return.
            val master = Master.pick(request, snapshot)
            // Replica.pick throws NoSuchElementException when no replica exists (empty slot
            // replica list, or a sentinel holding only the master). Any such failure, or one from
            // hasSpareConnection, yields the master.
            return runCatching {
                if (master.hasSpareConnection()) master else Replica.pick(request, snapshot)
            }.getOrElse { master }
        }
    }

    /**
     * Route to a replica, bypassing the master.
     *
     * For cluster: routes to a random replica for the key's slot.
     * For sentinel: routes to the first non-master provider.
     */
    object Replica : ReadFromStrategy {
        /**
         * Unlike ReplicaPreferred, this has no master fallback and throws when no replica is
         * available.
         */
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider =
            when (snapshot) {
                is SentinelSnapshot ->
                    snapshot.providers.withIndex().first { it.index != snapshot.masterIdx }.value

                is ClusterSnapshot ->
                    request.computedSlot?.let { slot ->
                        snapshot.providers[snapshot.replicaIndices[slot].random()]
                    } ?: snapshot.providers.first()
            }
    }

    /**
     * Prefer a random replica, falling back to the master when there is none.
     *
     * For cluster: picks among the replicas of the key's slot, otherwise the slot owner.
     * For sentinel: picks among the non-master providers, otherwise the master.
     */
    object ReplicaPreferred : ReadFromStrategy {
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider =
            when (snapshot) {
                is SentinelSnapshot -> {
                    // Holds every index except masterIdx. With one provider it is empty, so the
                    // master is used.
                    val candidates = snapshot.providers.indices.filter { it != snapshot.masterIdx }
                    val idx = if (candidates.isNotEmpty()) candidates.random() else snapshot.masterIdx
                    snapshot.providers[idx]
                }

                is ClusterSnapshot ->
                    request.computedSlot?.let { slot ->
                        val replicas = snapshot.replicaIndices[slot]
                        if (replicas.isNotEmpty()) snapshot.providers[replicas.random()]
                        else snapshot.providers[snapshot.slotOwner[slot]]
                    } ?: snapshot.providers.first()
            }
    }

    /**
     * Pick a random provider from all nodes in the snapshot (master + replicas).
     */
    object Any : ReadFromStrategy {
        /**
         * The request is ignored, and the master is as likely as any replica.
         */
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider = snapshot.providers.random()
    }

    /**
     * Pick a random replica regardless of slot, bypassing the master.
     *
     * For cluster: routes to any provider that owns no slot; if there is none,
     * routes to the owner of the request's slot (or of slot 0).
     * For sentinel: routes to any non-master provider, otherwise the master.
     */
    object AnyReplica : ReadFromStrategy {
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider =
            when (snapshot) {
                is SentinelSnapshot -> {
                    val candidates =
                        snapshot.providers.indices.filter { it != snapshot.masterIdx }
                    val idx = if (candidates.isNotEmpty()) candidates.random() else snapshot.masterIdx
                    snapshot.providers[idx]
                }

                is ClusterSnapshot -> {
                    // Any provider that is a replica (not the master of any slot)
                    val masters = snapshot.slotOwner.toSet()
                    // A provider counts as a replica when it owns no slot. For example, slotOwner
                    // [0, 0, 1] over four providers leaves candidates 2 and 3.
                    val replicaIdx =
                        snapshot.providers.indices
                            .filter { it !in masters }
                            .let { if (it.isNotEmpty()) it.random() else snapshot.slotOwner[request.computedSlot ?: 0] }
                    snapshot.providers[replicaIdx]
                }
            }
    }

    /**
     * Route to the node with the lowest recorded latency in [Snapshot.latencies].
     *
     * Falls back to the first provider when no latency has been recorded.
     */
    object LowestLatency : ReadFromStrategy {
        override fun pick(
            request: CommandRequest,
            snapshot: Snapshot,
        ): ConnectionProvider {
            // minByOrNull gives null on an empty map. On ties it keeps the first entry in map
            // iteration order.
            val best = snapshot.latencies.entries.minByOrNull { it.value }?.key
            return best?.let { snapshot.providers[it] } ?: snapshot.providers.first()
        }
    }
}
