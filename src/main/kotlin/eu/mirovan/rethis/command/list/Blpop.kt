package eu.mirovan.rethis.command.list

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.list.BlPopCommandCodec
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.topology.handle

/**
 * BLPOP
 *
 * Remove and get the first element in a list, or block until one is available
 *
 * Syntax
 * ```
 * BLPOP key [key ...] timeout
 * ```
 *
 * Null Reply, Array reply: specifically: A null multi-bulk when no element could be popped and the timeout expired.
 * A two-element multi-bulk with the first element being the name of the key where an element was popped and the second element being the value of the popped element.
 */
public suspend fun ReThis.blPop(key: Array<out String>, timeout: Double): PopResult? {
    // The key array is spread into the vararg, and its order is kept. timeout is a Double, so
    // fractional seconds can be sent.
    val request = if (cfg.withSlots) {
        BlPopCommandCodec.encodeWithSlot(cfg.charset, key = key, timeout = timeout)
    } else {
        BlPopCommandCodec.encode(cfg.charset, key = key, timeout = timeout)
    }
    val response = topology.handle(request = request)
    // Null means the timeout expired before any listed key had an element.
    return BlPopCommandCodec.decode(response = response, charset = cfg.charset)
}
