package eu.mirovan.rethis.command.json

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.json.JsonTypeCommandCodec
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * Reports the type of values at path.
 *
 * @param key (required)
 *            the document key.
 *
 * @param path
 *            the JSONPath to specify
 *            Default is `.`.
 */
public suspend fun ReThis.jsonType(key: String, path: String? = "."): RType {
    // The slot-carrying encoding is used only when cfg.withSlots is set; a null path goes to the
    // codec unchanged.
    val request = if (cfg.withSlots)
        JsonTypeCommandCodec.encodeWithSlot(cfg.charset, key, path) else
        JsonTypeCommandCodec.encode(cfg.charset, key, path)
    val response = topology.handle(request)
    // Decode with the same charset as the request.
    return JsonTypeCommandCodec.decode(response, cfg.charset)
}
