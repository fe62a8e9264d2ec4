package eu.mirovan.rethis.command.pubsub

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.pubsub.PUnsubscribeCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * stops listening to messages published to channels that match one or more patterns.
 */
public suspend fun ReThis.pUnsubscribe(pattern: Array<String>) {
    val request = when (cfg.withSlots) {
        true -> PUnsubscribeCommandCodec.encodeWithSlot(cfg.charset, *pattern)
        else -> PUnsubscribeCommandCodec.encode(cfg.charset, *pattern)
    }
    // The decoded reply is dropped, but decode still runs, so any error it raises reaches the
    // caller.
    PUnsubscribeCommandCodec.decode(topology.handle(request), cfg.charset)
}
