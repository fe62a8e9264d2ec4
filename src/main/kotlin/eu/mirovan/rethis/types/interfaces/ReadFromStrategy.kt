package eu.mirovan.rethis.types.interfaces

import eu.mirovan.rethis.providers.ConnectionProvider
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.types.common.Snapshot

/** Chooses the node that serves a read command; see [eu.mirovan.rethis.types.common.ReadFrom]. */
public fun interface ReadFromStrategy {
    public fun pick(request: CommandRequest, snapshot: Snapshot): ConnectionProvider
}
