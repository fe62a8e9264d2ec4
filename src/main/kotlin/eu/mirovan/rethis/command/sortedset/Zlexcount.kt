package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZLexCountCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Executes the `ZLEXCOUNT` command.
 *
 * @param key Key of the sorted set.
 * @param min Lower boundary
 * @param max Upper boundary
 * @return The number of elements in the specified lexicographical range.
 */
public suspend fun ReThis.zLexCount(key: String, min: String, max: String): Long =
    (
        if (cfg.withSlots) {
            // Used only when cfg.withSlots is set; its arguments must match the plain encode
            // below.
            ZLexCountCommandCodec.encodeWithSlot(
                cfg.charset, key, min, max)
        } else {
            // min and max are positional, so swapping them changes the range counted.
            ZLexCountCommandCodec.encode(cfg.charset, key, min, max)
        }
    )
        .let { topology.handle(it) }
        .let { ZLexCountCommandCodec.decode(it, cfg.charset) }
