/*
 * Requests one key's remaining time to live, routes it through the topology and decodes the reply
 * as a Long using the configured charset.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.PTtlCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.pTtl(key: String): Long {
    val request = if (cfg.withSlots) PTtlCommandCodec.encodeWithSlot(cfg.charset, key)
    else PTtlCommandCodec.encode(cfg.charset, key)
    return PTtlCommandCodec.decode(topology.handle(request), cfg.charset)
}
