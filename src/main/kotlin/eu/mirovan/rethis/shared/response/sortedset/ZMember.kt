/*
 * A sorted-set member with its score; the score comes first.
 */
package eu.mirovan.rethis.shared.response.sortedset

public data class ZMember(val score: Double, val member: String)
