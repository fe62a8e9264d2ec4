/*
 * Adds a list of items to the filter at a key, passing capacity and nocreate through to the codec,
 * and returns the decoded reply as an RType.
 */
package eu.mirovan.rethis.command.cf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cf.CfInsertCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.cfInsert(
    key: String,
    capacity: Long? = null,
    nocreate: Boolean? = null,
    item: List<String>,
): RType {
    val payload = if (cfg.withSlots) {
        CfInsertCommandCodec.encodeWithSlot(cfg.charset, key, capacity, nocreate, item)
    } else {
        CfInsertCommandCodec.encode(cfg.charset, key, capacity, nocreate, item)
    }
    return topology.handle(payload).let { CfInsertCommandCodec.decode(it, cfg.charset) }
}
