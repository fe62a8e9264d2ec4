package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.EvalCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Executes Lua scripts server-side.
 *
 * **Group:** scripting
 *
 * @param script The Lua script to execute
 * @param key Keys accessed by the script
 * @param arg Additional arguments for the script
 * @return The result of script execution
 */
suspend fun ReThis.eval(
    script: String,
    vararg key: String,
    arg: List<String>,
): RType =
    if (cfg.withSlots) {
        // Chosen when cfg.withSlots is set. arg must be passed by name because it follows the
        // vararg keys.
        EvalCommandCodec.encodeWithSlot(cfg.charset, script, *key, arg = arg)
    } else {
        // Same request without the slot-aware encoder.
        EvalCommandCodec.encode(cfg.charset, script, *key, arg = arg)
    }.let {
        // Decoded with the charset used for encoding.
        EvalCommandCodec.decode(topology.handle(it), cfg.charset)
    }
