/*
 * Sends an expire-time query for the given hash fields through topology.handle, with slot-aware
 * encoding when cfg.withSlots is set, and decodes the reply into a list of Longs.
 */
package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HPExpireTimeCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.hPExpireTime(key: String, vararg field: String): List<Long> =
    HPExpireTimeCommandCodec.decode(
        topology.handle(
            if (cfg.withSlots) HPExpireTimeCommandCodec.encodeWithSlot(
                cfg.charset,
                key,
                *field,
            ) else HPExpireTimeCommandCodec.encode(
                cfg.charset,
                key,
                *field,
            )
        ),
        cfg.charset,
    )
