/*
 * Encodes the request for one key with ObjectIdleTimeCommandCodec, sends it through
 * topology.handle, and decodes the reply with the same charset.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.ObjectIdleTimeCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.objectIdleTime(key: String): Long? {
    // cfg.withSlots picks the slot-aware encoding, and both branches take the same arguments.
    val commandRequest = if (cfg.withSlots) {
        ObjectIdleTimeCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        ObjectIdleTimeCommandCodec.encode(cfg.charset, key)
    }
    // A null from the decoder passes through unchanged.
    return ObjectIdleTimeCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
