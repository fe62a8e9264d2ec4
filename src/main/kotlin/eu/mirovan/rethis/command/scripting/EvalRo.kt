package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.EvalRoCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Read-only variant of EVAL.
 *
 * **Group:** scripting
 *
 * @param script The Lua script to execute
 * @param key Keys accessed by the script
 * @param arg Additional arguments for the script
 * @return The result of script execution
 */
suspend fun ReThis.evalRo(
    script: String,
    vararg key: String,
    arg: List<String>,
): RType =
    if (cfg.withSlots) {
        // Picked only when cfg.withSlots is set. arg is named since it comes after the vararg key.
        EvalRoCommandCodec.encodeWithSlot(cfg.charset, script, *key, arg = arg)
    } else {
        // Plain encoding when slots are off.
        EvalRoCommandCodec.encode(cfg.charset, script, *key, arg = arg)
    }.let {
        // The reply uses the encoding charset.
        EvalRoCommandCodec.decode(topology.handle(it), cfg.charset)
    }
