package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HDelCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Removes the specified fields from the hash.
 * Non-existing fields are ignored.
 *
 * Deletes the hash if no fields remain.
 *
 * @param key The key of the hash from which the field will be removed.
 * @param field The name of the field to remove.
 * @return The number of fields that were removed from the hash, not including specified but non-existing fields.
 */
suspend fun ReThis.hDel(key: String, field: Array<String>): Long {
    // Both branches must pass the same arguments, because cfg.withSlots only decides between
    // encodeWithSlot and encode; a new parameter belongs in both.
    val request = if (cfg.withSlots) {
        HDelCommandCodec.encodeWithSlot(cfg.charset, key, *field)
    } else {
        HDelCommandCodec.encode(cfg.charset, key, *field)
    }

    return HDelCommandCodec.decode(topology.handle(request), cfg.charset)
}
