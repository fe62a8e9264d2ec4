/*
 * Every flag shares one flat type, so the type alone does not keep NX from XX or two expirations
 * apart.
 */
package eu.mirovan.rethis.shared.request.string

/** The options of SET: a condition, GET, and an expiration. */
public sealed class SetOption {
    public data object NX : SetOption()
    public data object XX : SetOption()
    public data object GET : SetOption()

    public data class EX(val seconds: Long) : SetOption()
    public data class PX(val milliseconds: Long) : SetOption()
    /**
     * The AT forms take a Unix time.
     */
    public data class EXAT(val unixSeconds: Long) : SetOption()
    public data class PXAT(val unixMilliseconds: Long) : SetOption()
    public data object KEEPTTL : SetOption()
}
