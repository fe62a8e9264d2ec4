/*
 * Encodes an exists request for key and item, sends it through the topology and decodes the reply
 * as a Boolean.
 */
package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfExistsCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.bfExists(key: String, item: String): Boolean {
    // When slots are enabled, the slot-aware encoder is used.
    val request = if (cfg.withSlots) {
        BfExistsCommandCodec.encodeWithSlot(cfg.charset, key, item)
    } else {
        BfExistsCommandCodec.encode(cfg.charset, key, item)
    }
    return BfExistsCommandCodec.decode(topology.handle(request), cfg.charset)
}
