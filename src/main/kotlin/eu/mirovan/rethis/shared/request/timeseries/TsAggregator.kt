/*
 * Aggregation functions applied to each time bucket of a time series, as a sealed set of objects.
 */
package eu.mirovan.rethis.shared.request.timeseries

public sealed class TsAggregator {
    public data object Count : TsAggregator()
    public data object Avg : TsAggregator()
    public data object First : TsAggregator()
    public data object Last : TsAggregator()
    public data object Min : TsAggregator()
    public data object Max : TsAggregator()
    public data object Sum : TsAggregator()
    public data object Range : TsAggregator()
    /**
     * StdP and VarP treat the bucket as a population, and StdS and VarS treat it as a sample.
     */
    public data object StdP : TsAggregator()
    public data object StdS : TsAggregator()
    public data object VarP : TsAggregator()
    public data object VarS : TsAggregator()
    /**
     * Time-weighted average over the bucket.
     */
    public data object Twa : TsAggregator()
    public data object CountNan : TsAggregator()
    public data object CountAll : TsAggregator()
}
