/*
 * Queries OBJECT FREQ for one key with the same encoder choice and topology round trip as the
 * sibling commands.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.ObjectFreqCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.objectFreq(key: String): RType? {
    val commandRequest = if (cfg.withSlots) {
        ObjectFreqCommandCodec.encodeWithSlot(cfg.charset, key)
    } else {
        ObjectFreqCommandCodec.encode(cfg.charset, key)
    }
    // The decoder returns an RType?, not a number, so callers must interpret the reply type
    // themselves.
    return ObjectFreqCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
