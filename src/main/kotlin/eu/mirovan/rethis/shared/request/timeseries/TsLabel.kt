/*
 * One label name and its value attached to a time series.
 */
package eu.mirovan.rethis.shared.request.timeseries

public data class TsLabel(val label: String, val value: String)
