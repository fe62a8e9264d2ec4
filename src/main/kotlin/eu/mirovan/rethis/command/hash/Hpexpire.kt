/*
 * Sends a millisecond-expire request for hash fields through topology.handle, using the slot-aware
 * encoder when cfg.withSlots is set, and decodes the reply into a list of Longs.
 */
package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HPExpireCommandCodec
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.topology.handle
import kotlin.time.Duration

/**
 * The fields come after the defaulted condition, so callers must pass them by name or after an
 * explicit condition, as in hPExpire(k, d, null, "a").
 */
suspend fun ReThis.hPExpire(
    key: String,
    milliseconds: Duration,
    condition: UpdateStrategyOption? = null,
    vararg field: String,
): List<Long> = HPExpireCommandCodec.decode(
    topology.handle(
        if (cfg.withSlots) HPExpireCommandCodec.encodeWithSlot(
            cfg.charset,
            key,
            milliseconds,
            condition,
            *field,
        ) else HPExpireCommandCodec.encode(
            cfg.charset,
            key,
            milliseconds,
            condition,
            *field,
        )
    ),
    cfg.charset,
)
