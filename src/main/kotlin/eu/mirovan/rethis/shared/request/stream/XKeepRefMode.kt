/*
 * How stream deletion treats consumer group references to the entries.
 */
package eu.mirovan.rethis.shared.request.stream

public enum class XKeepRefMode { KEEPREF, DELREF, ACKED }
