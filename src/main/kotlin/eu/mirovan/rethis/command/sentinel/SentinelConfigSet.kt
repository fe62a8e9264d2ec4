package eu.mirovan.rethis.command.sentinel

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sentinel.SentinelConfigSetCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The SENTINEL CONFIG SET command sets the value of a single Sentinel configuration parameter.
 *
 * @param name The `name` parameter: specifies the name of the configuration parameter to set.
 * @param value The `value` parameter: specifies the new configuration parameter value.
 */
suspend fun ReThis.sentinelConfigSet(name: String, value: String): Boolean =
    if (cfg.withSlots) {
        // Exactly one name and value pair is sent per call. Setting several parameters takes
        // several calls.
        SentinelConfigSetCommandCodec.encodeWithSlot(cfg.charset, name, value).let { topology.handle(it) }.let { SentinelConfigSetCommandCodec.decode(it, cfg.charset) }
    } else {
        // This chain is the same as the slot branch apart from the encoder, so edits belong in
        // both.
        SentinelConfigSetCommandCodec.encode(cfg.charset, name, value).let { topology.handle(it) }.let { SentinelConfigSetCommandCodec.decode(it, cfg.charset) }
    }
