/*
 * Sends MEMORY STATS through the topology and decodes the reply into a map from String keys to
 * RType values.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.MemoryStatsCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * MEMORY STATS
 * Group: server
 */
public suspend fun ReThis.memoryStats(): Map<String, RType> {
    val request = when {
        cfg.withSlots -> MemoryStatsCommandCodec.encodeWithSlot(cfg.charset)
        else -> MemoryStatsCommandCodec.encode(cfg.charset)
    }
    // Values stay as RType, so callers must check each entry's type themselves.
    return topology.handle(request).let { MemoryStatsCommandCodec.decode(it, cfg.charset) }
}
