package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZInterCardCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Executes the `ZINTERCARD` command.
 *
 * @param key Keys of the sorted sets to intersect.
 * @param limit Maximum number of elements to intersect and count.
 * @return The number of elements in the resulting intersection.
 */
public suspend fun ReThis.zInterCard(key: Array<String>, limit: Long? = null): Long =
    (
        if (cfg.withSlots) {
            // Used only when cfg.withSlots is set; keep its arguments identical to the plain
            // encode below.
            ZInterCardCommandCodec.encodeWithSlot(
                cfg.charset, *key, limit = limit)
        } else {
            // limit follows the vararg keys, so Kotlin accepts it only by name.
            ZInterCardCommandCodec.encode(cfg.charset, *key, limit = limit)
        }
    )
        .let { topology.handle(it) }
        .let { ZInterCardCommandCodec.decode(it, cfg.charset) }
