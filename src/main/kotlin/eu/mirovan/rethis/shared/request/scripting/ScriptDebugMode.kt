/*
 * The SCRIPT DEBUG modes: forked, synchronous, or debugging turned off.
 */
package eu.mirovan.rethis.shared.request.scripting

public enum class ScriptDebugMode { YES, SYNC, NO }
