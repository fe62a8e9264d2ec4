package eu.mirovan.rethis.command.hash

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.hash.HExpireAtCommandCodec
import eu.mirovan.rethis.shared.request.common.UpdateStrategyOption
import eu.mirovan.rethis.topology.handle
import kotlin.time.Instant

/**
 * Set the expiration for one or more hash fields as a Unix timestamp.
 *
 * After their time to live elapses, the fields are automatically deleted.
 *
 * A field is only deleted if it has no expiry, or it has an expiry in the future.
 *
 * Time complexity: O(N)
 * where N is the number of specified fields.
 *
 * @param key The key of the hash for which the fields' expiration times are to be set.
 * @param unixTimeSeconds The Unix epoch timestamp at which the given hash fields should expire.
 * @param condition Optional conditions for setting the expiration:
 *        - NX: If the field already has an expiration time, no operation is performed.
 *        - XX: If the field has no associated expiration time, no operation is performed.
 *        - GT: If the new expiration time is less than or equal to the current expiration time, no operation is performed.
 *        - LT: If the new expiration time is greater than or equal to the current expiration time, no operation is performed.
 * @param field An array of field names in the hash for which the expiration times are to be set.
 * @return A list of integers where each value represents:
 *         - 0: The field does not exist, no expiration time is set, or the expiration time condition was not met.
 *         - 2: If a value of 0 or a past Unix time in seconds is specified, the field is deleted (same behavior as `hDel`).
 *         - 1: The expiration time is set/updated successfully.
 */
suspend fun ReThis.hExpireAt(
    key: String,
    unixTimeSeconds: Instant,
    field: Array<String>,
    condition: UpdateStrategyOption? = null,
): List<Long> {
    // A null condition is passed through as is. Both branches must stay in step, since
    // cfg.withSlots only selects the encoder.
    val request = if (cfg.withSlots) {
        // Kotlin accepts parameters after a vararg only by name, so condition must stay named
        // after the spread field array here.
        HExpireAtCommandCodec.encodeWithSlot(cfg.charset, key, unixTimeSeconds, *field, condition = condition)
    } else {
        HExpireAtCommandCodec.encode(cfg.charset, key, unixTimeSeconds, *field, condition = condition)
    }
    // Each returned code (0, 1 or 2) belongs to the field at the same index in field, so results
    // can be zipped with the input.
    return HExpireAtCommandCodec.decode(topology.handle(request), cfg.charset)
}
