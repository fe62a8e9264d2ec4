/*
 * Sends MEMORY MALLOC-STATS through the topology and returns the decoded String reply.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.MemoryMallocStatsCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * MEMORY MALLOC-STATS
 * Group: server
 */
public suspend fun ReThis.memoryMallocStats(): String {
    // Only cfg.withSlots decides the branch, and the same cfg.charset is passed to decode
    // afterwards.
    val request = when {
        cfg.withSlots -> MemoryMallocStatsCommandCodec.encodeWithSlot(cfg.charset)
        else -> MemoryMallocStatsCommandCodec.encode(cfg.charset)
    }
    return topology.handle(request).let { MemoryMallocStatsCommandCodec.decode(it, cfg.charset) }
}
