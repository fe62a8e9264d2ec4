/*
 * Whether a time series stores its samples compressed or not.
 */
package eu.mirovan.rethis.shared.request.timeseries

public sealed class TsEncoding {
    public data object Uncompressed : TsEncoding()
    public data object Compressed : TsEncoding()
}
