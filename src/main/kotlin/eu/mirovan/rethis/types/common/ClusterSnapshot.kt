package eu.mirovan.rethis.types.common

import eu.mirovan.rethis.providers.ConnectionProvider

/**
 * Cluster topology: masters first, then replicas. [slotOwner] gives the index of each slot's
 * master, and [replicaIndices] the indices of its replicas (possibly none), for all 16384 slots.
 */
class ClusterSnapshot(
    val slotOwner: IntArray,
    val replicaIndices: Array<IntArray>,
    override val providers: Array<ConnectionProvider>,
) : Snapshot()
