package eu.mirovan.rethis.command.list

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.list.BlmPopCommandCodec
import eu.mirovan.rethis.shared.response.common.MPopResult
import eu.mirovan.rethis.shared.response.common.MoveDirection
import eu.mirovan.rethis.topology.handle

/**
 * BLMPOP
 *
 * Pop elements from a list, or block until one is available
 *
 * Syntax
 * ```
 * BLMPOP timeout numkeys key [key ...] <LEFT | RIGHT> [COUNT count]
 * ```
 *
 * Null Reply, Array reply: the key from which the element was popped and all the popped elements; a null when key not found and timeout expired.
 */
public suspend fun ReThis.blmPop(timeout: Double, key: Array<out String>, where: MoveDirection, count: Long? = null): List<MPopResult>? {
    // Each element of key is spread into the codec's vararg as one key. count stays null unless
    // the caller gives one, and both branches must pass it alike.
    val request = if (cfg.withSlots) {
        BlmPopCommandCodec.encodeWithSlot(cfg.charset, timeout, key = key, where = where, count = count)
    } else {
        BlmPopCommandCodec.encode(cfg.charset, timeout, key = key, where = where, count = count)
    }
    val response = topology.handle(request = request)
    return BlmPopCommandCodec.decode(response = response, charset = cfg.charset)
}
