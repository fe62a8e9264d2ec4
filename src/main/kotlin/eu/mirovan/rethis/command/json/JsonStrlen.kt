package eu.mirovan.rethis.command.json

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.json.JsonStrLenCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * Reports the length of the string value.
 * The result depends on the location within the JSON document where the key is stored.
 *
 * @param key (required)
 *            the document key.
 *
 * @param path
 *            the JSONPath to specify
 *            Default is `.`.
 */
public suspend fun ReThis.jsonStrLen(key: String, path: String? = "."): Long {
    // The slot-carrying encoding is used only when cfg.withSlots is set; a null path goes to the
    // codec unchanged.
    val request = if (cfg.withSlots)
        JsonStrLenCommandCodec.encodeWithSlot(cfg.charset, key, path) else
        JsonStrLenCommandCodec.encode(cfg.charset, key, path)
    val response = topology.handle(request)
    // Decode with the same charset as the request.
    return JsonStrLenCommandCodec.decode(response, cfg.charset)
}
