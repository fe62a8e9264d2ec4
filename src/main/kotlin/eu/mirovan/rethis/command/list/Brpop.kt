package eu.mirovan.rethis.command.list

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.list.BrPopCommandCodec
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.topology.handle

/**
 * BRPOP
 *
 * Remove and get the last element in a list, or block until one is available
 *
 * Syntax
 * ```
 * BRPOP key [key ...] timeout
 * ```
 *
 * Null Reply, Array reply: specifically: A null multi-bulk when no element could be popped and the timeout expired.
 * A two-element multi-bulk with the first element being the name of the key where an element was popped and the second element being the value of the popped element.
 */
public suspend fun ReThis.brPop(key: Array<out String>, timeout: Double): PopResult? {
    // The keys are spread as a vararg in their given order. Both branches must receive the same
    // keys and timeout.
    val request = if (cfg.withSlots) {
        BrPopCommandCodec.encodeWithSlot(cfg.charset, key = key, timeout = timeout)
    } else {
        BrPopCommandCodec.encode(cfg.charset, key = key, timeout = timeout)
    }
    val response = topology.handle(request = request)
    // A null PopResult means no listed key yielded an element before the timeout.
    return BrPopCommandCodec.decode(response = response, charset = cfg.charset)
}
