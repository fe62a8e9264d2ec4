/*
 * Encodes the items for the filter at a key with CfInsertNxCommandCodec, sends them via
 * topology.handle and returns the decoded reply as an RType.
 */
package eu.mirovan.rethis.command.cf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cf.CfInsertNxCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.cfInsertNx(
    key: String,
    capacity: Long? = null,
    nocreate: Boolean? = null,
    item: List<String>,
): RType {
    // Both encoders receive identical arguments, so the decode step below does not depend on which
    // one ran.
    val payload = if (cfg.withSlots) {
        CfInsertNxCommandCodec.encodeWithSlot(cfg.charset, key, capacity, nocreate, item)
    } else {
        CfInsertNxCommandCodec.encode(cfg.charset, key, capacity, nocreate, item)
    }
    return topology.handle(payload).let { CfInsertNxCommandCodec.decode(it, cfg.charset) }
}
