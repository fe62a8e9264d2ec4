package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ReadOnlyCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * `READONLY` — Enables read-only queries for a connection to a Redis Cluster replica node.
 */
suspend fun ReThis.readOnly(): Boolean =
    topology.handle(
        if (cfg.withSlots) ReadOnlyCommandCodec.encodeWithSlot(cfg.charset)
        else ReadOnlyCommandCodec.encode(cfg.charset),
    ).let { ReadOnlyCommandCodec.decode(it, cfg.charset) }
