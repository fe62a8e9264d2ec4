/*
 * Builds one multi-key set request carrying an optional condition and expiration, sends it through
 * the client's topology, and decodes the reply as a Boolean.
 */
package eu.mirovan.rethis.command.string

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.string.MSetExCommandCodec
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.MSetExOption
import eu.mirovan.rethis.topology.handle

/**
 * cfg.withSlots picks encodeWithSlot or encode, and cfg.charset both encodes the request and
 * decodes the reply. The array is spread into the codec's vararg, and null options are passed
 * through unchanged.
 */
suspend fun ReThis.mSetEx(
    data: Array<KeyValue>,
    condition: MSetExOption.Condition? = null,
    expiration: MSetExOption.Expiration? = null,
): Boolean = (if (cfg.withSlots) MSetExCommandCodec.encodeWithSlot(cfg.charset, *data, condition = condition, expiration = expiration) else MSetExCommandCodec.encode(cfg.charset, *data, condition = condition, expiration = expiration)).let {
    MSetExCommandCodec.decode(topology.handle(it), cfg.charset)
}
