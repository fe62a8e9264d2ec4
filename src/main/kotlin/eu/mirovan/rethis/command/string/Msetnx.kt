/*
 * Encodes all key-value pairs as one request, sends it through the topology, and returns the
 * decoded Boolean reply.
 */
package eu.mirovan.rethis.command.string

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.string.MSetNxCommandCodec
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.topology.handle

/**
 * cfg.withSlots chooses encodeWithSlot or plain encode, and the array is spread into the codec's
 * vararg.
 */
suspend fun ReThis.mSetNx(data: Array<KeyValue>): Boolean = (if (cfg.withSlots) MSetNxCommandCodec.encodeWithSlot(cfg.charset, *data) else MSetNxCommandCodec.encode(cfg.charset, *data)).let {
    MSetNxCommandCodec.decode(topology.handle(it), cfg.charset)
}
