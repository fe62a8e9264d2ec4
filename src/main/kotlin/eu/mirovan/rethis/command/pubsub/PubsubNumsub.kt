package eu.mirovan.rethis.command.pubsub

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.pubsub.PubSubNumSubCommandCodec
import eu.mirovan.rethis.shared.response.common.PubSubNumEntry
import eu.mirovan.rethis.topology.handle

/**
 * returns the number of subscribers (not counting clients subscribed to patterns) for the specified channels.
 */
public suspend fun ReThis.pubSubNumSub(channel: Array<String>): List<PubSubNumEntry> {
    // cfg.withSlots picks the slot-aware encoding; otherwise the plain form is sent.
    val request = when (cfg.withSlots) {
        true -> PubSubNumSubCommandCodec.encodeWithSlot(cfg.charset, *channel)
        else -> PubSubNumSubCommandCodec.encode(cfg.charset, *channel)
    }
    return PubSubNumSubCommandCodec.decode(topology.handle(request), cfg.charset)
}
