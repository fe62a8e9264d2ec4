package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ClusterSlavesCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * `CLUSTER SLAVES` — List replica nodes of the specified master.
 *
 * @param nodeId Exact Node ID string.
 */
suspend fun ReThis.clusterSlaves(nodeId: String): List<String> =
    topology.handle(
        if (cfg.withSlots) ClusterSlavesCommandCodec.encodeWithSlot(cfg.charset, nodeId)
        else ClusterSlavesCommandCodec.encode(cfg.charset, nodeId),
    ).let { ClusterSlavesCommandCodec.decode(it, cfg.charset) }
