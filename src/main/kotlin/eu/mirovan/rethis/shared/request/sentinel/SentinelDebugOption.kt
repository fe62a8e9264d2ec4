package eu.mirovan.rethis.shared.request.sentinel

/** One SENTINEL DEBUG setting, such as `info-period`, and its new value in milliseconds. */
public data class SentinelDebugOption(val parameter: String, val value: Long)
