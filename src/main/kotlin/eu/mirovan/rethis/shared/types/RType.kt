package eu.mirovan.rethis.shared.types

/**
 * Any RESP2 or RESP3 reply. RESP2 null bulk strings and null arrays are [Null]; sets and pushes
 * are [Arr]; verbatim strings and big numbers are [Str].
 */
public sealed class RType {
    public data object Null : RType()
    public data class Num(val value: Long) : RType()
    public data class Str(val value: String) : RType()
    public data class Bool(val value: Boolean) : RType()
    public data class Dbl(val value: Double) : RType()
    public data class Err(val message: String) : RType()
    public data class Arr(val value: List<RType>) : RType()
    public data class Map(val value: kotlin.collections.Map<RType, RType>) : RType()
}
