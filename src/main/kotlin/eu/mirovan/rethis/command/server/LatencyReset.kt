/*
 * Encodes LATENCY RESET for the given events, sends it through the topology and decodes the reply
 * as a Long.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.LatencyResetCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * LATENCY RESET event...
 * Group: server
 */
public suspend fun ReThis.latencyReset(vararg event: String): Long {
    // Events are spread as they are, so calling with none passes an empty argument list.
    val request = when {
        cfg.withSlots -> LatencyResetCommandCodec.encodeWithSlot(cfg.charset, *event)
        else -> LatencyResetCommandCodec.encode(cfg.charset, *event)
    }
    return topology.handle(request).let { LatencyResetCommandCodec.decode(it, cfg.charset) }
}
