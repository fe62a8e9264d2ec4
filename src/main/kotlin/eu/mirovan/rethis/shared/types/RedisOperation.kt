/*
 * Whether a command reads or writes, and whether it blocks.
 */
package eu.mirovan.rethis.shared.types

public enum class RedisOperation { READ, WRITE, BLOCKING_READ, BLOCKING_WRITE }
