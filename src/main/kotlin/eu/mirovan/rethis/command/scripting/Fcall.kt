package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.FcallCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Invokes a function.
 *
 * **Group:** scripting
 *
 * @param function The name of the function to call
 * @param key Keys accessed by the function
 * @param arg Additional arguments for the function
 * @return The result of the function execution
 */
suspend fun ReThis.fcall(
    function: String,
    vararg key: String,
    arg: List<String>,
): RType =
    if (cfg.withSlots) {
        // Taken when cfg.withSlots is true. arg is passed by name because it comes after the
        // spread keys.
        FcallCommandCodec.encodeWithSlot(cfg.charset, function, *key, arg = arg)
    } else {
        // Plain encoding for the non-slot case.
        FcallCommandCodec.encode(cfg.charset, function, *key, arg = arg)
    }.let {
        // The charset matches the one used for encoding.
        FcallCommandCodec.decode(topology.handle(it), cfg.charset)
    }
