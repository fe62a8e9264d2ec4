/*
 * Requests info for the filter at a key and returns the decoded reply as a general RType.
 */
package eu.mirovan.rethis.command.cf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cf.CfInfoCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.cfInfo(
    key: String,
): RType {
    // Only the encoder depends on cfg.withSlots; sending and decoding are the same for both
    // branches.
    val payload = if (cfg.withSlots) {
        CfInfoCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        CfInfoCommandCodec.encode(cfg.charset, key)
    }
    return topology.handle(payload).let { CfInfoCommandCodec.decode(it, cfg.charset) }
}
