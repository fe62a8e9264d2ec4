/*
 * Sends MOVE for a single key to database db through the topology and decodes the reply to a
 * Boolean.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.MoveCommandCodec
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.move(key: String, db: Long): Boolean {
    // cfg.withSlots picks which encoder builds the request.
    val commandRequest = if (cfg.withSlots) {
        MoveCommandCodec.encodeWithSlot(cfg.charset, key, db)
    } else {
        MoveCommandCodec.encode(cfg.charset, key, db)
    }
    return MoveCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
