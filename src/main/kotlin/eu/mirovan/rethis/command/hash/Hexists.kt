package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HExistsCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Returns if a field is present in a hash.
 *
 * Time complexity: O(1)
 *
 * @param key The key of the hash to check for the field.
 * @param field The field to check in the hash.
 * @return True if the hash contains the specified field, false otherwise.
 */
suspend fun ReThis.hExists(key: String, field: String): Boolean {
    // Keep both branches' arguments identical; cfg.withSlots only picks the slot-aware encoder
    // over the plain one.
    val request = if (cfg.withSlots) {
        HExistsCommandCodec.encodeWithSlot(cfg.charset, key, field)
    } else {
        HExistsCommandCodec.encode(cfg.charset, key, field)
    }

    // The reply is decoded with the same cfg.charset used to encode the request.
    return HExistsCommandCodec.decode(topology.handle(request), cfg.charset)
}
