package eu.mirovan.rethis.shared.response.common

/**
 * One element popped by LMPOP/BLMPOP or ZMPOP: the key it came from, the element, and its score
 * when it was popped from a sorted set.
 */
public data class MPopResult(val key: String, val element: String, val score: Double? = null)
