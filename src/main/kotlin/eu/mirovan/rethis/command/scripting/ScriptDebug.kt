/*
 * Sends a script debug request for the given ScriptDebugMode through the topology and returns the
 * decoded reply as a Boolean.
 */
package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.ScriptDebugCommandCodec
import eu.mirovan.rethis.shared.request.scripting.ScriptDebugMode
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.scriptDebug(mode: ScriptDebugMode): Boolean {
    // cfg.withSlots selects the slot-aware encoding of the mode.
    val request = if (cfg.withSlots) {
        ScriptDebugCommandCodec.encodeWithSlot(cfg.charset, mode)
    } else {
        ScriptDebugCommandCodec.encode(cfg.charset, mode)
    }
    return handle(topology, request).let { ScriptDebugCommandCodec.decode(it, cfg.charset) }
}
