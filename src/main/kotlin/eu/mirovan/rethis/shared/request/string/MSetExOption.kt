/*
 * Two sealed branches keep the condition kinds apart from the expiration kinds.
 */
package eu.mirovan.rethis.shared.request.string

/** The condition and the expiration of MSETEX. */
public sealed class MSetExOption {
    public sealed class Condition : MSetExOption()
    public sealed class Expiration : MSetExOption()

    public data object NX : Condition()
    public data object XX : Condition()

    /**
     * EX and PX count from now, while the AT forms are Unix times.
     */
    public data class EX(val seconds: Long) : Expiration()
    public data class PX(val milliseconds: Long) : Expiration()
    public data class EXAT(val unixSeconds: Long) : Expiration()
    public data class PXAT(val unixMilliseconds: Long) : Expiration()
    public data object KEEPTTL : Expiration()
}
