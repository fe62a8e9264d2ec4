package eu.mirovan.rethis.shared.request.timeseries

/** One sample of TS.MADD; [timestamp] may be `*` for the server time. */
public data class TsSample(val key: String, val timestamp: String, val value: Double)
