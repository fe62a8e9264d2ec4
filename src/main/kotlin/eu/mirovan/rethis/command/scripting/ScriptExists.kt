/*
 * Sends the given SHA1 strings through the topology and decodes the reply into a list of Booleans.
 */
package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.ScriptExistsCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.scriptExists(vararg sha1: String): List<Boolean> {
    val request = if (cfg.withSlots) {
        // The vararg is spread into the codec again unchanged.
        ScriptExistsCommandCodec.encodeWithSlot(cfg.charset, *sha1)
    } else {
        ScriptExistsCommandCodec.encode(cfg.charset, *sha1)
    }
    return handle(topology, request).let { ScriptExistsCommandCodec.decode(it, cfg.charset) }
}
