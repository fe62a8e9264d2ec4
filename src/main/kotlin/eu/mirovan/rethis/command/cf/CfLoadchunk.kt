/*
 * Sends one chunk of data with its iterator value to the filter at a key and returns the reply
 * decoded to a String.
 */
package eu.mirovan.rethis.command.cf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.cf.CfLoadChunkCommandCodec
import eu.mirovan.rethis.topology.handle

public suspend fun ReThis.cfLoadChunk(
    key: String,
    iterator: Long,
    data: String,
): String {
    val payload = if (cfg.withSlots) {
        CfLoadChunkCommandCodec.encodeWithSlot(cfg.charset, key, iterator, data)
    } else {
        CfLoadChunkCommandCodec.encode(cfg.charset, key, iterator, data)
    }
    // Decoding uses cfg.charset, the same charset used to encode the request.
    return topology.handle(payload).let { CfLoadChunkCommandCodec.decode(it, cfg.charset) }
}
