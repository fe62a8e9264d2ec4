/*
 * A single double from a t-digest reply, wrapped in its own type.
 */
package eu.mirovan.rethis.shared.response.tdigest

public data class TDigestValue(val value: Double)
