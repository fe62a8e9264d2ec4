/*
 * Sends an absolute millisecond expiry for hash fields through topology.handle, choosing the
 * slot-aware codec when cfg.withSlots is set, and decodes the reply into Longs using cfg.charset.
 */
package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HPExpireAtCommandCodec
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.topology.handle
import kotlin.time.Instant

/**
 * The Instant and the optional condition go unchanged to whichever encoder is chosen, and the
 * fields must be named or follow an explicit condition.
 */
suspend fun ReThis.hPExpireAt(
    key: String,
    unixTimeMilliseconds: Instant,
    condition: UpdateStrategyOption? = null,
    vararg field: String,
): List<Long> = HPExpireAtCommandCodec.decode(
    topology.handle(
        if (cfg.withSlots) HPExpireAtCommandCodec.encodeWithSlot(
            cfg.charset,
            key,
            unixTimeMilliseconds,
            condition,
            *field,
        ) else HPExpireAtCommandCodec.encode(
            cfg.charset,
            key,
            unixTimeMilliseconds,
            condition,
            *field,
        )
    ),
    cfg.charset,
)
