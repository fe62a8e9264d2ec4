/*
 * One key paired with the string value to store under it.
 */
package eu.mirovan.rethis.shared.request.string

public data class KeyValue(val key: String, val value: String)
