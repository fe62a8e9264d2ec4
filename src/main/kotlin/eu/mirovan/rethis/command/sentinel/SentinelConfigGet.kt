package eu.mirovan.rethis.command.sentinel

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sentinel.SentinelConfigGetCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The SENTINEL CONFIG GET command retrieves the values of Sentinel configuration parameters.
 * In general, a parameter is the same as the corresponding redis.conf file directive, although there are some differences
 *
 * @param pattern The `pattern` parameter: specifies the name of the configuration parameter to get.
 * It can be a pattern to get all configuration that matches the pattern.
 */
suspend fun ReThis.sentinelConfigGet(pattern: String): Map<String, String> =
    if (cfg.withSlots) {
        // With slots enabled the request is built by encodeWithSlot. Either way the reply decodes
        // into a parameter-name-to-value map.
        SentinelConfigGetCommandCodec.encodeWithSlot(cfg.charset, pattern).let { topology.handle(it) }.let { SentinelConfigGetCommandCodec.decode(it, cfg.charset) }
    } else {
        // The pattern is passed through unchanged, so one call can return several matching
        // parameters.
        SentinelConfigGetCommandCodec.encode(cfg.charset, pattern).let { topology.handle(it) }.let { SentinelConfigGetCommandCodec.decode(it, cfg.charset) }
    }
