/*
 * Two set variants share one flow: encode with the matching codec, send through the topology, then
 * decode with the same codec. The String variant returns a String and the ByteArray variant
 * returns bytes.
 */
package eu.mirovan.rethis.command.string

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.string.SetBACommandCodec
import eu.mirovan.rethis.codecs.string.SetCommandCodec
import eu.mirovan.rethis.shared.request.string.SetOption
import eu.mirovan.rethis.topology.handle

/**
 * The value stays raw bytes on the way in and out. cfg.charset is still passed to the codec, and
 * the options array is spread into its vararg.
 */
suspend fun ReThis.setBA(key: String, value: ByteArray, options: Array<SetOption>): ByteArray = (if (cfg.withSlots) SetBACommandCodec.encodeWithSlot(cfg.charset, key, value, *options) else SetBACommandCodec.encode(cfg.charset, key, value, *options)).let {
    SetBACommandCodec.decode(topology.handle(it), cfg.charset)
}

/**
 * The String counterpart of setBA. Whether slot-aware encoding is used depends only on
 * cfg.withSlots.
 */
suspend fun ReThis.set(key: String, value: String, options: Array<SetOption>): String = (if (cfg.withSlots) SetCommandCodec.encodeWithSlot(cfg.charset, key, value, *options) else SetCommandCodec.encode(cfg.charset, key, value, *options)).let {
    SetCommandCodec.decode(topology.handle(it), cfg.charset)
}
