/*
 * Both functions encode key and member, send the payload through topology.handle, and decode with
 * cfg.charset, using encodeWithSlot when cfg.withSlots is set.
 */
package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZRevRankCommandCodec
import eu.mirovan.rethis.codecs.sortedset.ZRevRankWithScoreCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * withScore goes to the codec, and the reply decodes to a List<Long>.
 */
suspend fun ReThis.zRevRankWithScore(key: String, member: String, withScore: Boolean): List<Long> {
    val payload = if (cfg.withSlots) ZRevRankWithScoreCommandCodec.encodeWithSlot(cfg.charset, key, member, withScore)
        else ZRevRankWithScoreCommandCodec.encode(cfg.charset, key, member, withScore)
    return ZRevRankWithScoreCommandCodec.decode(topology.handle(payload), cfg.charset)
}

/**
 * The Long? return lets the decoder yield null instead of a rank.
 */
suspend fun ReThis.zRevRank(key: String, member: String): Long? {
    val payload = if (cfg.withSlots) ZRevRankCommandCodec.encodeWithSlot(cfg.charset, key, member)
        else ZRevRankCommandCodec.encode(cfg.charset, key, member)
    return ZRevRankCommandCodec.decode(topology.handle(payload), cfg.charset)
}
