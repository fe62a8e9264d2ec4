package eu.mirovan.rethis.types.common

/**
 * RESP protocol version.
 */
sealed class RespVer(val literal: Int) {
    /** RESP2. */
    data object V2 : RespVer(2)
    /** RESP3. */
    data object V3 : RespVer(3)
}
