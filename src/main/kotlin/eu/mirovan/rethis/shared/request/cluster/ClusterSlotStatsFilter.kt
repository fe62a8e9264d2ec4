/*
 * One of two filters: sort by a metric, with an optional limit and order, or a range of slots.
 */
package eu.mirovan.rethis.shared.request.cluster

public sealed class ClusterSlotStatsFilter {
    public data class OrderBy(val metric: String, val limit: Long? = null, val order: Order? = null) : ClusterSlotStatsFilter()
    public data class SlotsRange(val startSlot: Long, val endSlot: Long) : ClusterSlotStatsFilter()

    public enum class Order { ASC, DESC }
}
