/*
 * Like ZMember, but the member is raw bytes, and it is not a data class.
 */
package eu.mirovan.rethis.shared.response.sortedset

public class ZMemberBA(public val score: Double, public val member: ByteArray)
