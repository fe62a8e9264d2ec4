/*
 * Requests the length of one key's value and returns the reply decoded as a Long.
 */
package eu.mirovan.rethis.command.string

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.string.StrlenCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The same cfg.charset is used for encoding the key and decoding the reply.
 */
suspend fun ReThis.strlen(key: String): Long = (if (cfg.withSlots) StrlenCommandCodec.encodeWithSlot(cfg.charset, key) else StrlenCommandCodec.encode(cfg.charset, key)).let {
    StrlenCommandCodec.decode(topology.handle(it), cfg.charset)
}
