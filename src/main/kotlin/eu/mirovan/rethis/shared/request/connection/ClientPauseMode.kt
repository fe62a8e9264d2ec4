/*
 * Whether CLIENT PAUSE holds back only writes or all commands.
 */
package eu.mirovan.rethis.shared.request.connection

public enum class ClientPauseMode { WRITE, ALL }
