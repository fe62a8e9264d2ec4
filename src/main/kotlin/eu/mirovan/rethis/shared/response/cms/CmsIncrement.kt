/*
 * An item of a count-min sketch paired with an increment.
 */
package eu.mirovan.rethis.shared.response.cms

public data class CmsIncrement(val item: String, val increment: Long)
