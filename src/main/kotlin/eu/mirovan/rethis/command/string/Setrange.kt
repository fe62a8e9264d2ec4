/*
 * Sends a ranged write of a string at a Long offset for one key and returns the reply decoded as a
 * Long.
 */
package eu.mirovan.rethis.command.string

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.string.SetRangeCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The offset goes to the codec as given, and cfg.withSlots chooses between encodeWithSlot and
 * encode.
 */
suspend fun ReThis.setRange(key: String, offset: Long, value: String): Long = (if (cfg.withSlots) SetRangeCommandCodec.encodeWithSlot(cfg.charset, key, offset, value) else SetRangeCommandCodec.encode(cfg.charset, key, offset, value)).let {
    SetRangeCommandCodec.decode(topology.handle(it), cfg.charset)
}
