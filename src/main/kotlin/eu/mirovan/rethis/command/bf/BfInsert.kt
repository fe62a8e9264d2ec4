/*
 * Encodes an insert request for key with any options and the item list, sends it through the
 * topology and returns the decoded reply as an RType.
 */
package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfInsertCommandCodec
import eu.mirovan.rethis.shared.request.bf.BfInsertOption
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.bfInsert(key: String, vararg options: BfInsertOption, item: List<String>): RType {
    val request = if (cfg.withSlots) {
        // item must be passed by name because it follows the spread vararg options.
        BfInsertCommandCodec.encodeWithSlot(cfg.charset, key, *options, item = item)
    } else {
        BfInsertCommandCodec.encode(cfg.charset, key, *options, item = item)
    }
    return BfInsertCommandCodec.decode(topology.handle(request), cfg.charset)
}
