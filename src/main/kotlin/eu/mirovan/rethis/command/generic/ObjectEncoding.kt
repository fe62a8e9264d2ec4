/*
 * Reads a key's object encoding. The request comes from the slot or plain encoder, depending on
 * cfg.withSlots, and the topology handles it.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.ObjectEncodingCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.objectEncoding(key: String): String? {
    val commandRequest = if (cfg.withSlots) {
        ObjectEncodingCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        ObjectEncodingCommandCodec.encode(cfg.charset, key)
    }
    // The decoded nullable String reaches the caller unchanged, so null is possible.
    return ObjectEncodingCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
