/*
 * Sentinel topology that lists the node providers, with masterIdx marking the master's position
 * among them.
 */
package eu.mirovan.rethis.types.common

import eu.mirovan.rethis.providers.ConnectionProvider

/**
 * masterIdx must be a valid index into providers, because ReadFrom strategies look up
 * providers[masterIdx] directly.
 */
class SentinelSnapshot(val masterIdx: Int, override val providers: Array<ConnectionProvider>) : Snapshot()
