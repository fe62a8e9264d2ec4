/*
 * Encodes LOLWUT with an optional version, sends it through the topology and returns the decoded
 * String reply.
 */
package eu.mirovan.rethis.command.server

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.server.LolwutCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * LOLWUT VERSION version
 * Group: server
 */
public suspend fun ReThis.lolwut(version: Long? = null): String {
    // The default null version is passed unchanged to either encoder.
    val request = when {
        cfg.withSlots -> LolwutCommandCodec.encodeWithSlot(cfg.charset, version)
        else -> LolwutCommandCodec.encode(cfg.charset, version)
    }
    return topology.handle(request).let { LolwutCommandCodec.decode(it, cfg.charset) }
}
