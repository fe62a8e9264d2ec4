package eu.mirovan.rethis.types.common

import eu.mirovan.rethis.providers.ConnectionProvider
import kotlin.time.Duration

/**
 * View of a replication topology used by [ReadFrom] strategies.
 *
 * Variants:
 * - [SentinelSnapshot] — Sentinel topology; the master is at [SentinelSnapshot.masterIdx].
 * - [ClusterSnapshot] — cluster topology; routing uses [ClusterSnapshot.slotOwner] and
 *   [eu.mirovan.rethis.shared.types.CommandRequest.computedSlot].
 */
sealed class Snapshot {
    /** Connection providers for each known node. */
    abstract val providers: Array<ConnectionProvider>

    /**
     * Measured latency per provider index.
     *
     * Used by [ReadFrom.LowestLatency]; [ReadFrom] strategies should only read from it.
     */
    val latencies: MutableMap<Int, Duration> = mutableMapOf()
}
