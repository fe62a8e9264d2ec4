package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZInterStoreCommandCodec
import eu.mirovan.rethis.shared.request.sortedset.ZAggregate
import eu.mirovan.rethis.topology.handle

/**
 * Executes the `ZINTERSTORE` command.
 *
 * @param destination destination key
 * @param key Keys of the sorted sets to intersect.
 * @param weight Multiplication factors for the scores of each input sorted set.
 * @param aggregate The method of aggregation to use for scores of elements from different sets
 * @return Number of elements in the resulting sorted set at destination.
 */
public suspend fun ReThis.zInterStore(
    destination: String,
    key: Array<String>,
    weight: List<Long>? = null,
    aggregate: ZAggregate? = null,
): Long =
    (
        if (cfg.withSlots) {
            // Used only when cfg.withSlots is set; destination goes before the spread keys, and
            // both branches must keep the same argument order.
            ZInterStoreCommandCodec.encodeWithSlot(
                cfg.charset,
                destination,
                *key,
                weight = weight,
                aggregate = aggregate,
                )
        } else {
            // weight and aggregate follow the vararg keys, so Kotlin accepts them only by name.
            ZInterStoreCommandCodec.encode(cfg.charset, destination, *key, weight = weight, aggregate = aggregate)
        }
    )
        .let { topology.handle(it) }
        .let { ZInterStoreCommandCodec.decode(it, cfg.charset) }
