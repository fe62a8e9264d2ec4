/*
 * A range of cluster hash slots from start to end.
 */
package eu.mirovan.rethis.shared.request.cluster

public data class SlotRange(val start: Long, val end: Long)
