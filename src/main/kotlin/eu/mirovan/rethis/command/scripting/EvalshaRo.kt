package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.EvalShaRoCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Executes a read-only script by SHA1 digest.
 *
 * **Group:** scripting
 *
 * @param sha1 The SHA1 digest of the script
 * @param key Keys accessed by the script
 * @param arg Additional arguments for the script
 * @return The result of script execution
 */
suspend fun ReThis.evalShaRo(
    sha1: String,
    vararg key: String,
    arg: List<String>,
): RType =
    if (cfg.withSlots) {
        // The slot-aware encoder runs only if cfg.withSlots is set. arg must be named because it
        // follows the vararg.
        EvalShaRoCommandCodec.encodeWithSlot(cfg.charset, sha1, *key, arg = arg)
    } else {
        // Otherwise the plain encoder builds the request.
        EvalShaRoCommandCodec.encode(cfg.charset, sha1, *key, arg = arg)
    }.let {
        // The reply is decoded with the same charset.
        EvalShaRoCommandCodec.decode(topology.handle(it), cfg.charset)
    }
