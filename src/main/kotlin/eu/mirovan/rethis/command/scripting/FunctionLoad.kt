/*
 * Encodes the function source with an optional replace flag, sends it via the topology and returns
 * the decoded string reply.
 */
package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.FunctionLoadCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.functionLoad(functionCode: String, replace: Boolean? = null): String {
    // A true cfg.withSlots picks the slot-aware encoder; otherwise the plain encoder is used.
    val request = if (cfg.withSlots) {
        FunctionLoadCommandCodec.encodeWithSlot(cfg.charset, functionCode, replace)
    } else {
        FunctionLoadCommandCodec.encode(cfg.charset, functionCode, replace)
    }
    return handle(topology, request).let { FunctionLoadCommandCodec.decode(it, cfg.charset) }
}
