package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZMPopCommandCodec
import eu.mirovan.rethis.shared.request.sortedset.ZPopCommonOption
import eu.mirovan.rethis.shared.response.common.MPopResult
import eu.mirovan.rethis.topology.handle

/**
 * Executes the `ZMPOP` command.
 *
 * @param where Whether to remove elements with the minimum/maximum scores
 * @param key Keys of the sorted sets to pop from.
 * @param count Number of elements to pop.
 * @return The key from which elements were removed, and a member-score mapping of the popped elements, as [MPopResult]
 */
public suspend fun ReThis.zMPop(
    where: ZPopCommonOption,
    key: Array<String>,
    count: Long? = null,
): List<MPopResult> =
    (
        if (cfg.withSlots) {
            // Used only when cfg.withSlots is set; where precedes the spread keys in both
            // branches, so keep them in step.
            ZMPopCommandCodec.encodeWithSlot(
                cfg.charset,
                where,
                *key,
                count = count,
                )
        } else {
            // count follows the vararg keys, so it must be named; null is forwarded unchanged.
            ZMPopCommandCodec.encode(cfg.charset, where, *key, count = count)
        }
    )
        .let { topology.handle(it) }
        .let { ZMPopCommandCodec.decode(it, cfg.charset) }
