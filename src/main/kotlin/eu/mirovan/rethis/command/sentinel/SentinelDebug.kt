package eu.mirovan.rethis.command.sentinel

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sentinel.SentinelDebugCommandCodec
import eu.mirovan.rethis.shared.request.sentinel.SentinelDebugOption
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.topology.handle

/**
 * The SENTINEL DEBUG command lists the configurable time based parameters and their values.
 * In this mode you can set positive integer values which will take effect immediately in order to test Sentinel's behavior.
 */
suspend fun ReThis.sentinelDebug(vararg options: SentinelDebugOption): RType =
    if (cfg.withSlots) {
        // The options are spread with * so each reaches the codec as its own argument. Zero
        // options is accepted and sends none.
        SentinelDebugCommandCodec.encodeWithSlot(cfg.charset, *options).let { topology.handle(it) }.let { SentinelDebugCommandCodec.decode(it, cfg.charset) }
    } else {
        // The reply is returned as a raw RType rather than decoded into a typed value.
        SentinelDebugCommandCodec.encode(cfg.charset, *options).let { topology.handle(it) }.let { SentinelDebugCommandCodec.decode(it, cfg.charset) }
    }
