package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ClusterSyncSlotsCommandCodec
import eu.mirovan.rethis.shared.request.cluster.ClusterSyncSlotsOption
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * `CLUSTER SYNCSLOTS` — Sends the command with the given options and sub-commands.
 */
suspend fun ReThis.clusterSyncSlots(vararg options: ClusterSyncSlotsOption): RType =
    topology.handle(
        if (cfg.withSlots) ClusterSyncSlotsCommandCodec.encodeWithSlot(cfg.charset, *options)
        else ClusterSyncSlotsCommandCodec.encode(cfg.charset, *options),
    ).let { ClusterSyncSlotsCommandCodec.decode(it, cfg.charset) }
