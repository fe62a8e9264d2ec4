/*
 * Encodes a key with min and max lex bounds, sends the bytes through topology.handle, and decodes
 * the reply to a Long.
 */
package eu.mirovan.rethis.command.sortedset

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sortedset.ZRemRangeByLexCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.zRemRangeByLex(key: String, min: String, max: String): Long {
    // cfg.withSlots picks encodeWithSlot; otherwise the plain encode is used.
    val payload = if (cfg.withSlots) ZRemRangeByLexCommandCodec.encodeWithSlot(cfg.charset, key, min, max)
        else ZRemRangeByLexCommandCodec.encode(cfg.charset, key, min, max)
    return ZRemRangeByLexCommandCodec.decode(topology.handle(payload), cfg.charset)
}
