/*
 * Encodes a shard-channel listing request with an optional pattern, sends it through the topology,
 * and decodes the reply into channel names.
 */
package eu.mirovan.rethis.command.pubsub

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.pubsub.PubSubShardChannelsCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * returns the active shard channels.
 */
public suspend fun ReThis.pubSubShardChannels(pattern: String? = null): List<String> {
    // The slot-aware encoder is chosen only when cfg.withSlots is true.
    val request = when (cfg.withSlots) {
        true -> PubSubShardChannelsCommandCodec.encodeWithSlot(cfg.charset, pattern)
        else -> PubSubShardChannelsCommandCodec.encode(cfg.charset, pattern)
    }
    // Decoding uses the same charset as encoding.
    return PubSubShardChannelsCommandCodec.decode(topology.handle(request), cfg.charset)
}
