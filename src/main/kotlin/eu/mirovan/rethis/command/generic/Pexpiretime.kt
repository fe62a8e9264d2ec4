/*
 * Asks for one key's absolute expiry time, picking the slot-aware encoder when cfg.withSlots is
 * set, and decodes the reply into a Long.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.PExpireTimeCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.pExpireTime(key: String): Long {
    val request = if (cfg.withSlots) PExpireTimeCommandCodec.encodeWithSlot(cfg.charset, key)
    else PExpireTimeCommandCodec.encode(cfg.charset, key)
    return PExpireTimeCommandCodec.decode(topology.handle(request), cfg.charset)
}
