package eu.mirovan.rethis.command.sentinel

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.sentinel.SentinelCkQuorumCommandCodec
import eu.mirovan.rethis.topology.handle

/**
 * The SENTINEL CKQUORUM command checks whether the current Sentinel configuration is able to reach the quorum needed to failover a master and the majority needed to authorize the failover.
 * This command should be used in monitoring systems to check if a Sentinel deployment is ok.
 *
 * @param masterName The `masterName` parameter: specifies the name of the master to check the Sentinel quorum for. If called on a machine running Redis Sentinel but is not currently monitoring the specified master, then an error will be returned.
 */
suspend fun ReThis.sentinelCkQuorum(masterName: String): Boolean =
    if (cfg.withSlots) {
        // When cfg.withSlots is set the request is built by encodeWithSlot. Only the encoder
        // differs between the two branches: both decode the reply into a Boolean quorum result.
        SentinelCkQuorumCommandCodec.encodeWithSlot(cfg.charset, masterName).let { topology.handle(it) }.let { SentinelCkQuorumCommandCodec.decode(it, cfg.charset) }
    } else {
        // Decoding reuses cfg.charset, the same charset the master name was encoded with, so
        // request and reply text agree.
        SentinelCkQuorumCommandCodec.encode(cfg.charset, masterName).let { topology.handle(it) }.let { SentinelCkQuorumCommandCodec.decode(it, cfg.charset) }
    }
