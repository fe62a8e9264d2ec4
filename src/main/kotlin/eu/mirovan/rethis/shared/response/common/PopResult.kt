package eu.mirovan.rethis.shared.response.common

/** The list an element was popped from, and the element. */
public data class PopResult(val key: String, val element: String)
