package eu.mirovan.rethis.types.common

/**
 * Identifies what to subscribe or unsubscribe from.
 *
 * - [Channel] → plain `SUBSCRIBE`
 * - [Pattern] → `PSUBSCRIBE`
 * - [Shard]   → `SSUBSCRIBE`
 */
sealed class SubscribeTarget {
    /** Plain channel subscription (`SUBSCRIBE channel`). */
    data class Channel(val name: String) : SubscribeTarget()

    /** Pattern subscription (`PSUBSCRIBE pattern`). */
    data class Pattern(val pattern: String) : SubscribeTarget()

    /** Shard subscription (`SSUBSCRIBE shard`). */
    data class Shard(val name: String) : SubscribeTarget()
}
