package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ClusterSlotStatsCommandCodec
import eu.mirovan.rethis.shared.request.cluster.ClusterSlotStatsFilter
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * `CLUSTER SLOT-STATS` — Return an array of slot usage statistics for slots assigned to the current node.
 *
 * @param filter Filter for the command
 */
suspend fun ReThis.clusterSlotStats(filter: ClusterSlotStatsFilter): RType =
    topology.handle(
        if (cfg.withSlots) ClusterSlotStatsCommandCodec.encodeWithSlot(cfg.charset, filter)
        else ClusterSlotStatsCommandCodec.encode(cfg.charset, filter),
    ).let { ClusterSlotStatsCommandCodec.decode(it, cfg.charset) }
