package eu.mirovan.rethis.command.json

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.json.JsonToggleCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Toggles a Boolean value stored at path.
 *
 * @param key (required)
 *            the document key.
 *
 * @param path
 *            the JSONPath to specify
 *            Default is `.`.
 */
public suspend fun ReThis.jsonToggle(key: String, path: String = "."): RType {
    // The slot-carrying encoding is used only when cfg.withSlots is set; path can never be null
    // here.
    val request = if (cfg.withSlots)
        JsonToggleCommandCodec.encodeWithSlot(cfg.charset, key, path) else
        JsonToggleCommandCodec.encode(cfg.charset, key, path)
    val response = topology.handle(request)
    // Decode with the same charset as the request.
    return JsonToggleCommandCodec.decode(response, cfg.charset)
}
