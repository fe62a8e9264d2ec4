/*
 * Encodes a key with Double min and max scores, sends it through topology.handle, and decodes the
 * reply to a Long.
 */
package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZRemRangeByScoreCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.zRemRangeByScore(key: String, min: Double, max: Double): Long {
    // Only cfg.withSlots chooses between the two encodings.
    val payload = if (cfg.withSlots) ZRemRangeByScoreCommandCodec.encodeWithSlot(cfg.charset, key, min, max)
        else ZRemRangeByScoreCommandCodec.encode(cfg.charset, key, min, max)
    return ZRemRangeByScoreCommandCodec.decode(topology.handle(payload), cfg.charset)
}
