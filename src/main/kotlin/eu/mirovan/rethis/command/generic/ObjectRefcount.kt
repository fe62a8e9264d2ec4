/*
 * Encodes the request for one key with ObjectRefCountCommandCodec, sends it through
 * topology.handle, and decodes the reply with the same charset.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.ObjectRefCountCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.objectRefCount(key: String): Long? {
    // cfg.withSlots picks the slot-aware encoding, and both branches take the same charset and
    // key.
    val commandRequest = if (cfg.withSlots) {
        ObjectRefCountCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        ObjectRefCountCommandCodec.encode(cfg.charset, key)
    }
    // A null from the decoder passes through unchanged.
    return ObjectRefCountCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
