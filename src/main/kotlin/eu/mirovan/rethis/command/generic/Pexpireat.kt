/*
 * Encodes an absolute expiry moment for one key, with an optional update condition, routes it
 * through the topology and decodes the reply as a Boolean.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.PExpireAtCommandCodec
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.topology.handle
import kotlin.time.Instant

public suspend fun ReThis.pExpireAt(
    key: String,
    unixTimeMilliseconds: Instant,
    condition: UpdateStrategyOption? = null,
): Boolean {
    // cfg.withSlots only picks which encoder runs; the Instant and condition reach both encoders
    // unchanged, so any conversion to milliseconds happens in the codec.
    val request = if (cfg.withSlots) PExpireAtCommandCodec.encodeWithSlot(cfg.charset, key, unixTimeMilliseconds, condition)
    else PExpireAtCommandCodec.encode(cfg.charset, key, unixTimeMilliseconds, condition)
    return PExpireAtCommandCodec.decode(topology.handle(request), cfg.charset)
}
