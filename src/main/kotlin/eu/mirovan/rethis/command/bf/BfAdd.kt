/*
 * Encodes an add request for key and item, sends it through the topology and decodes the reply as
 * a Boolean.
 */
package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfAddCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.bfAdd(key: String, item: String): Boolean {
    val request = if (cfg.withSlots) {
        BfAddCommandCodec.encodeWithSlot(cfg.charset, key, item)
    } else {
        BfAddCommandCodec.encode(cfg.charset, key, item)
    }
    return BfAddCommandCodec.decode(topology.handle(request), cfg.charset)
}
