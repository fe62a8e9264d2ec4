package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.EvalShaCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Executes a script by SHA1 digest.
 *
 * **Group:** scripting
 *
 * @param sha1 The SHA1 digest of the script
 * @param key Keys accessed by the script
 * @param arg Additional arguments for the script
 * @return The result of script execution
 */
suspend fun ReThis.evalSha(
    sha1: String,
    vararg key: String,
    arg: List<String>,
): RType =
    if (cfg.withSlots) {
        // Used when cfg.withSlots is on. The keys are spread back into the codec's vararg, and arg
        // is named.
        EvalShaCommandCodec.encodeWithSlot(cfg.charset, sha1, *key, arg = arg)
    } else {
        // Same command without the slot-aware encoder.
        EvalShaCommandCodec.encode(cfg.charset, sha1, *key, arg = arg)
    }.let {
        // Decoding reuses cfg.charset from encoding.
        EvalShaCommandCodec.decode(topology.handle(it), cfg.charset)
    }
