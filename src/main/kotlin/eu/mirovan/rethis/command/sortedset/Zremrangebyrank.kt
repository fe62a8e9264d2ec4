/*
 * Encodes a key with start and stop Long positions, passes the payload to topology.handle, and
 * decodes the reply to a Long.
 */
package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZRemRangeByRankCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.zRemRangeByRank(key: String, start: Long, stop: Long): Long {
    val payload = if (cfg.withSlots) ZRemRangeByRankCommandCodec.encodeWithSlot(cfg.charset, key, start, stop)
        else ZRemRangeByRankCommandCodec.encode(cfg.charset, key, start, stop)
    // Decode reuses cfg.charset, matching the encode step.
    return ZRemRangeByRankCommandCodec.decode(topology.handle(payload), cfg.charset)
}
