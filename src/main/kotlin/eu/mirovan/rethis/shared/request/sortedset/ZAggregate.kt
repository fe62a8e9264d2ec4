/*
 * How the scores of a member found in several sorted sets are combined.
 */
package eu.mirovan.rethis.shared.request.sortedset

public enum class ZAggregate { SUM, MIN, MAX }
