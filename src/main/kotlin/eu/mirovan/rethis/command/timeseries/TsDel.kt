/*
 * Encodes a TS.DEL request for one key and timestamp range, sends it through the client topology,
 * and decodes the reply as a Long.
 */
package eu.mirovan.rethis.command.timeseries

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.timeseries.TsDelCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * ### TS.DEL
 * Deletes one or more samples from a time series
 */
suspend fun ReThis.tsDel(key: String, fromTimestamp: Long, toTimestamp: Long): Long {
    // The slot-aware encoding is chosen only when cfg.withSlots is set.
    val request = if (cfg.withSlots) TsDelCommandCodec.encodeWithSlot(cfg.charset, key, fromTimestamp, toTimestamp)
    else TsDelCommandCodec.encode(cfg.charset, key, fromTimestamp, toTimestamp)
    // The reply is decoded with the same charset used to encode the request.
    return TsDelCommandCodec.decode(topology.handle(request), cfg.charset)
}
