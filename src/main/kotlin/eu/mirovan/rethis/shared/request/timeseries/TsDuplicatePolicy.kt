/*
 * How a time series settles a second sample at an existing timestamp: Block rejects it, and the
 * others combine the values.
 */
package eu.mirovan.rethis.shared.request.timeseries

public sealed class TsDuplicatePolicy {
    public data object Block : TsDuplicatePolicy()
    public data object First : TsDuplicatePolicy()
    public data object Last : TsDuplicatePolicy()
    public data object Min : TsDuplicatePolicy()
    public data object Max : TsDuplicatePolicy()
    public data object Sum : TsDuplicatePolicy()
}
