package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZInterStoreCommandCodec
import eu.mirovan.rethis.shared.request.sortedset.ZAggregate

/**
 * Computes the intersection of multiple sorted sets and stores the result in a new sorted set.
 *
 * This command combines multiple sorted sets, including only elements that are
 * present in all sets. The resulting scores can be aggregated using SUM, MIN, or MAX,
 * and weights can be applied to each input set.
 *
 * @param destination The name of the destination sorted set to store the result.
 * @param key Array of input sorted set keys to intersect.
 * @param weight Optional list of multipliers for each input set. Its length should match the number of input keys.
 * @param aggregate Optional aggregation method for combining scores. Defaults to SUM.
 * @return The number of elements in the resulting sorted set.
 */
suspend fun ReThis.zInterStore(
    destination: String,
    key: Array<String>,
    weight: List<Long>? = null,
    aggregate: ZAggregate? = null,
): Long {
    // The arguments are the same in both branches; cfg.withSlots only chooses which encoder builds
    // the request.
    val request = if (cfg.withSlots) {
        // The key array is spread into the vararg after destination, so each input key becomes a
        // separate argument and an empty array adds none.
        ZInterStoreCommandCodec.encodeWithSlot(
            cfg.charset,
            destination,
            *key,
            weight = weight,
            aggregate = aggregate,
        )
    } else {
        ZInterStoreCommandCodec.encode(
            cfg.charset,
            destination,
            *key,
            weight = weight,
            aggregate = aggregate,
        )
    }
    
    // The reply is decoded with the same charset used to encode the request.
    return ZInterStoreCommandCodec.decode(topology.handle(request), cfg.charset)
}
