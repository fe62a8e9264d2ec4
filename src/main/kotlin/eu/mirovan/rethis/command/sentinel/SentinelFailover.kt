package eu.mirovan.rethis.command.sentinel

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sentinel.SentinelFailoverCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The SENTINEL FAILOVER command forces a failover as if the master was not reachable,
 * and without asking for agreement to other Sentinels
 * (however a new version of the configuration will be published so that the other Sentinels will update their configurations).
 *
 * @param masterName The `masterName` parameter: specifies the name of the master to fail over.
 */
suspend fun ReThis.sentinelFailover(masterName: String): Boolean =
    if (cfg.withSlots) {
        // Only the encoder differs between branches. handle and decode are identical, so a change
        // to one chain belongs in both.
        SentinelFailoverCommandCodec.encodeWithSlot(cfg.charset, masterName).let { topology.handle(it) }.let { SentinelFailoverCommandCodec.decode(it, cfg.charset) }
    } else {
        // The Boolean result comes from the codec's decode, using the same charset as the encoded
        // request.
        SentinelFailoverCommandCodec.encode(cfg.charset, masterName).let { topology.handle(it) }.let { SentinelFailoverCommandCodec.decode(it, cfg.charset) }
    }
