package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HExpireTimeCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Returns the expiration time of a hash field as a Unix timestamp,
 * specified in the number of seconds that have elapsed since the Unix epoch.
 * If the field is not part of the hash or the hash does not exist, a list with -2 values is returned.
 * If no time to live is set, a list with -1 values is returned.
 *
 * @param key The key of the hash from which the field's TTL is to be retrieved.
 * @param field An array of field names whose TTL values are to be retrieved.
 * @return A list of expiration times for each field, as Unix timestamps (in seconds).
 * If a field is not found in the hash, or if the hash does not exist, the value -2 is returned.
 * If no time to live is set for a field, -1 is returned.
 */
suspend fun ReThis.hExpireTime(key: String, field: Array<String>): List<Long> {
    // cfg.withSlots only selects the encoder, so both branches must keep the same arguments.
    val request = if (cfg.withSlots) {
        HExpireTimeCommandCodec.encodeWithSlot(cfg.charset, key, *field)
    } else {
        HExpireTimeCommandCodec.encode(cfg.charset, key, *field)
    }
    // Entries line up with field by index: a Unix time in seconds, -1 when no TTL is set, or -2
    // when the field or hash is missing.
    return HExpireTimeCommandCodec.decode(topology.handle(request), cfg.charset)
}
