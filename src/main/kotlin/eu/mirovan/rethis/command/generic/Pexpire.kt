/*
 * Encodes a relative millisecond expiry for one key, with an optional update condition, sends it
 * through the topology and decodes the reply as a Boolean.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.PExpireCommandCodec
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.topology.handle
import kotlin.time.Duration

public suspend fun ReThis.pExpire(
    key: String,
    milliseconds: Duration,
    condition: UpdateStrategyOption? = null,
): Boolean {
    // A null condition goes to either encoder unchanged, and the Duration is handed over as is, so
    // any unit conversion happens in the codec.
    val request = if (cfg.withSlots) PExpireCommandCodec.encodeWithSlot(cfg.charset, key, milliseconds, condition)
    else PExpireCommandCodec.encode(cfg.charset, key, milliseconds, condition)
    return PExpireCommandCodec.decode(topology.handle(request), cfg.charset)
}
