/*
 * Builds a persist request for one key, sends it through the topology and decodes the reply into a
 * Boolean using the configured charset.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.PersistCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.persist(key: String): Boolean {
    // The slot-aware encoder runs only when cfg.withSlots is set; both paths take the same charset
    // and key.
    val request = if (cfg.withSlots) PersistCommandCodec.encodeWithSlot(cfg.charset, key)
    else PersistCommandCodec.encode(cfg.charset, key)
    return PersistCommandCodec.decode(topology.handle(request), cfg.charset)
}
