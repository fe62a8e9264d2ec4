package eu.mirovan.rethis.command.cluster

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cluster.ReadWriteCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * `READWRITE` — Enables read-write queries for a connection to a Redis Cluster replica node.
 */
suspend fun ReThis.readWrite(): Boolean =
    topology.handle(
        if (cfg.withSlots) ReadWriteCommandCodec.encodeWithSlot(cfg.charset)
        else ReadWriteCommandCodec.encode(cfg.charset),
    ).let { ReadWriteCommandCodec.decode(it, cfg.charset) }
