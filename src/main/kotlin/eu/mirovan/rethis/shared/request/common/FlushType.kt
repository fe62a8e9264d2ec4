/*
 * Whether a flush runs in the background or before replying.
 */
package eu.mirovan.rethis.shared.request.common

public enum class FlushType { ASYNC, SYNC }
