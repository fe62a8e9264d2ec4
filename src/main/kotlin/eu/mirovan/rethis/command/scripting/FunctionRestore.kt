/*
 * Restores functions from a serialized byte payload with an optional restore policy, sending the
 * encoded request through the topology and decoding a Boolean reply.
 */
package eu.mirovan.rethis.command.scripting

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.scripting.FunctionRestoreCommandCodec
import eu.mirovan.rethis.shared.request.scripting.FunctionRestoreOption
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.functionRestore(
    serializedValue: ByteArray,
    policy: FunctionRestoreOption? = null,
): Boolean {
    val request = if (cfg.withSlots) {
        FunctionRestoreCommandCodec.encodeWithSlot(cfg.charset, serializedValue, policy)
    } else {
        FunctionRestoreCommandCodec.encode(cfg.charset, serializedValue, policy)
    }
    // Decoding uses the same configured charset as the encoding step above.
    return handle(topology, request).let { FunctionRestoreCommandCodec.decode(it, cfg.charset) }
}
