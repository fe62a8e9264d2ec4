/*
 * Failure points for SENTINEL SIMULATE-FAILURE. toString gives the hyphenated token rather than
 * the constant name.
 */
package eu.mirovan.rethis.shared.request.sentinel

public enum class SentinelSimulateFailureMode(private val token: String) {
    CRASH_AFTER_ELECTION("CRASH-AFTER-ELECTION"),
    CRASH_AFTER_PROMOTION("CRASH-AFTER-PROMOTION");

    override fun toString(): String = token
}
