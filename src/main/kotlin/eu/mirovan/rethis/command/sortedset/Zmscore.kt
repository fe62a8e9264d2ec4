package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZMScoreCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Executes the `ZMSCORE` command.
 *
 * @param key Key of the sorted set.
 * @param member An element stored in a sorted set.
 * @return List of scores, one per requested member.
 */
public suspend fun ReThis.zMScore(key: String, member: Array<String>): List<RType> =
    (
        if (cfg.withSlots) {
            // Used only when cfg.withSlots is set; key comes before the spread members in both
            // branches.
            ZMScoreCommandCodec.encodeWithSlot(
                cfg.charset, key, *member)
        } else {
            // An empty member array spreads to no arguments after key.
            ZMScoreCommandCodec.encode(cfg.charset, key, *member)
        }
    )
        .let { topology.handle(it) }
        .let { ZMScoreCommandCodec.decode(it, cfg.charset) }
