/*
 * Requests function statistics through the topology and decodes the reply into a map from string
 * keys to RType values.
 */
package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.FunctionStatsCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.functionStats(): Map<String, RType> {
    // Only the charset and withSlots shape this request, since it takes no arguments.
    val request = if (cfg.withSlots) {
        FunctionStatsCommandCodec.encodeWithSlot(cfg.charset)
    } else {
        FunctionStatsCommandCodec.encode(cfg.charset)
    }
    return handle(topology, request).let { FunctionStatsCommandCodec.decode(it, cfg.charset) }
}
