/*
 * Sends MEMORY PURGE through the topology and decodes the reply into a Boolean.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.MemoryPurgeCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * MEMORY PURGE
 * Group: server
 */
public suspend fun ReThis.memoryPurge(): Boolean {
    val request = when {
        cfg.withSlots -> MemoryPurgeCommandCodec.encodeWithSlot(cfg.charset)
        else -> MemoryPurgeCommandCodec.encode(cfg.charset)
    }
    // The codec, not this function, turns the raw reply into true or false.
    return topology.handle(request).let { MemoryPurgeCommandCodec.decode(it, cfg.charset) }
}
