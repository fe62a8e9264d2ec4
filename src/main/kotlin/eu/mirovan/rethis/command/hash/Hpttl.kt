/*
 * Sends a millisecond TTL query for the given hash fields through topology.handle, using
 * slot-aware encoding when cfg.withSlots is set, and decodes the reply into Longs using
 * cfg.charset.
 */
package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HPttlCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.hPttl(key: String, vararg field: String): List<Long> = HPttlCommandCodec.decode(
    topology.handle(
        if (cfg.withSlots) HPttlCommandCodec.encodeWithSlot(
            cfg.charset,
            key,
            *field,
        ) else HPttlCommandCodec.encode(
            cfg.charset,
            key,
            *field,
        )
    ),
    cfg.charset,
)
