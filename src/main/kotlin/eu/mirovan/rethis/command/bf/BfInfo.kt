/*
 * Encodes an info request for key, optionally narrowed by one BfInfoOption, sends it through the
 * topology and returns the decoded reply as an RType.
 */
package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfInfoCommandCodec
import eu.mirovan.rethis.shared.request.bf.BfInfoOption
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * A null singleValue is handed unchanged to the codec.
 */
public suspend fun ReThis.bfInfo(key: String, singleValue: BfInfoOption? = null): RType {
    val request = if (cfg.withSlots) {
        BfInfoCommandCodec.encodeWithSlot(cfg.charset, key, singleValue)
    } else {
        BfInfoCommandCodec.encode(cfg.charset, key, singleValue)
    }
    return BfInfoCommandCodec.decode(topology.handle(request), cfg.charset)
}
