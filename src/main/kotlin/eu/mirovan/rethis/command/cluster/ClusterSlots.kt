package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ClusterSlotsCommandCodec
import eu.mirovan.rethis.shared.response.cluster.Cluster
import eu.mirovan.rethis.topology.handle

/**
 * `CLUSTER SLOTS` — Return the mapping of cluster slots to nodes.
 */
suspend fun ReThis.clusterSlots(): Cluster =
    topology.handle(
        if (cfg.withSlots) ClusterSlotsCommandCodec.encodeWithSlot(cfg.charset)
        else ClusterSlotsCommandCodec.encode(cfg.charset),
    ).let { ClusterSlotsCommandCodec.decode(it, cfg.charset) }
