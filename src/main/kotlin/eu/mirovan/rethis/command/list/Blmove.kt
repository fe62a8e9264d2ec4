package eu.mirovan.rethis.command.list

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.list.BlMoveBACommandCodec
import eu.mirovan.rethis.codecs.list.BlMoveCommandCodec
import eu.mirovan.rethis.shared.response.common.MoveDirection
import eu.mirovan.rethis.topology.handle

/**
 * BLMOVE
 *
 * Pop an element from a list, push it to another list and return it; or block until one is available
 *
 * Syntax
 * ```
 * BLMOVE source destination <LEFT | RIGHT> <LEFT | RIGHT> timeout
 * ```
 *
 * Null Reply, Bulk string reply: the element being popped and pushed. Null reply when no element could be popped and the timeout expired
 */
public suspend fun ReThis.blMove(
    source: String,
    destination: String,
    whereFrom: MoveDirection,
    whereTo: MoveDirection,
    timeout: Double,
): String? {
    // cfg.withSlots picks the slot-aware encoder. Both branches pass identical arguments in the
    // same order, so any new parameter must be added to both calls.
    val request = if (cfg.withSlots) {
        BlMoveCommandCodec.encodeWithSlot(cfg.charset, source, destination, whereFrom, whereTo, timeout)
    } else {
        BlMoveCommandCodec.encode(cfg.charset, source, destination, whereFrom, whereTo, timeout)
    }
    val response = topology.handle(request = request)
    // Decoding uses the same cfg.charset as encoding. A null result means the timeout ran out with
    // nothing to move.
    return BlMoveCommandCodec.decode(response = response, charset = cfg.charset)
}

/**
 * BLMOVE
 *
 * Pop an element from a list, push it to another list and return it; or block until one is available
 *
 * Syntax
 * ```
 * BLMOVE source destination <LEFT | RIGHT> <LEFT | RIGHT> timeout
 * ```
 *
 * Null Reply, Bulk string reply: the element being popped and pushed. Null reply when no element could be popped and the timeout expired
 */
public suspend fun ReThis.blMoveBA(
    source: String,
    destination: String,
    whereFrom: MoveDirection,
    whereTo: MoveDirection,
    timeout: Double,
): ByteArray? {
    // This is the same flow as blMove, but the BA codec returns the moved element as raw bytes
    // instead of a charset-decoded String.
    val request = if (cfg.withSlots) {
        BlMoveBACommandCodec.encodeWithSlot(cfg.charset, source, destination, whereFrom, whereTo, timeout)
    } else {
        BlMoveBACommandCodec.encode(cfg.charset, source, destination, whereFrom, whereTo, timeout)
    }
    val response = topology.handle(request = request)
    return BlMoveBACommandCodec.decode(response = response, charset = cfg.charset)
}
