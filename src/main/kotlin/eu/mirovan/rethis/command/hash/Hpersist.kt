/*
 * Encodes a persist request for a hash key and its fields, using the slot-aware encoder when
 * cfg.withSlots is set, then sends it via topology.handle and decodes the reply into Longs using
 * cfg.charset.
 */
package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HPersistCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.hPersist(key: String, vararg field: String): List<Long> = HPersistCommandCodec.decode(
    topology.handle(
        if (cfg.withSlots) HPersistCommandCodec.encodeWithSlot(
            cfg.charset,
            key,
            *field,
        ) else HPersistCommandCodec.encode(
            cfg.charset,
            key,
            *field,
        )
    ),
    cfg.charset,
)
