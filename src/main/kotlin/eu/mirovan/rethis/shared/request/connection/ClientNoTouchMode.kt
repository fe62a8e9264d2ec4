/*
 * Turns CLIENT NO-TOUCH on or off for the connection.
 */
package eu.mirovan.rethis.shared.request.connection

public enum class ClientNoTouchMode { ON, OFF }
