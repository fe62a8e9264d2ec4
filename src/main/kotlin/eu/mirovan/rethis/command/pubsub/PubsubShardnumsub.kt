package eu.mirovan.rethis.command.pubsub

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.pubsub.PubSubShardNumSubCommandCodec
import eu.mirovan.rethis.shared.response.common.PubSubNumEntry
import eu.mirovan.rethis.topology.handle

/**
 * returns the number of subscribers (exclusive of clients subscribed to patterns) for the specified shard channels.
 */
public suspend fun ReThis.pubSubShardNumSub(shardchannel: Array<String>): List<PubSubNumEntry> {
    // The shard channels are spread as varargs, so the request carries them in array order.
    val request = when (cfg.withSlots) {
        true -> PubSubShardNumSubCommandCodec.encodeWithSlot(cfg.charset, *shardchannel)
        else -> PubSubShardNumSubCommandCodec.encode(cfg.charset, *shardchannel)
    }
    return PubSubShardNumSubCommandCodec.decode(topology.handle(request), cfg.charset)
}
