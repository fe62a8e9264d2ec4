/*
 * Sends MEMORY DOCTOR through the topology and decodes the reply as a String, using the configured
 * charset for both steps.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.MemoryDoctorCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * MEMORY DOCTOR
 * Group: server
 */
public suspend fun ReThis.memoryDoctor(): String {
    // cfg.withSlots alone decides between encodeWithSlot and plain encode.
    val request = when {
        cfg.withSlots -> MemoryDoctorCommandCodec.encodeWithSlot(cfg.charset)
        else -> MemoryDoctorCommandCodec.encode(cfg.charset)
    }
    return topology.handle(request).let { MemoryDoctorCommandCodec.decode(it, cfg.charset) }
}
