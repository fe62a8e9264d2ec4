/*
 * The lower and upper bounds of sample values for filtering.
 */
package eu.mirovan.rethis.shared.request.timeseries

public data class TsValueRange(val min: Double, val max: Double)
