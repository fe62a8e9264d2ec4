/*
 * Encodes an exists query for one item under a key, sends it through topology.handle and decodes
 * the reply to a Boolean with the same codec.
 */
package eu.mirovan.rethis.command.cf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cf.CfExistsCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.cfExists(
    key: String,
    item: String,
): Boolean {
    // cfg.withSlots only decides which encoder builds the payload; both get the same charset, key
    // and item.
    val payload = if (cfg.withSlots) {
        CfExistsCommandCodec.encodeWithSlot(cfg.charset, key, item)
    } else {
        CfExistsCommandCodec.encode(cfg.charset, key, item)
    }
    return topology.handle(payload).let { CfExistsCommandCodec.decode(it, cfg.charset) }
}
