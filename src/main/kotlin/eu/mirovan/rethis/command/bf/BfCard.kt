/*
 * Encodes a card request for key, sends it through the topology and decodes the reply as a Long.
 */
package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfCardCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.bfCard(key: String): Long {
    // cfg.withSlots picks the slot-aware encoder.
    val request = if (cfg.withSlots) {
        BfCardCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        BfCardCommandCodec.encode(cfg.charset, key)
    }
    return BfCardCommandCodec.decode(topology.handle(request), cfg.charset)
}
