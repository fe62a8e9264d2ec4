/*
 * Suspending MIGRATE wrapper on ReThis: it encodes the arguments, sends the request through the
 * topology, and decodes the reply to a String.
 */
package eu.mirovan.rethis.command.generic

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.generic.MigrateCommandCodec
import eu.mirovan.rethis.shared.request.generic.MigrateKey
import eu.mirovan.rethis.shared.request.generic.MigrateOption
import eu.mirovan.rethis.topology.handle

suspend fun ReThis.migrate(
    host: String,
    port: Long,
    keySelector: MigrateKey,
    destinationDb: Long,
    timeout: Long,
    vararg option: MigrateOption,
): String {
    // When cfg.withSlots is set, the encodeWithSlot variant is chosen. Otherwise the plain encoder
    // gets the same arguments and spread options.
    val commandRequest = if (cfg.withSlots) {
        MigrateCommandCodec.encodeWithSlot(cfg.charset, host, port, keySelector, destinationDb, timeout, *option)
    } else {
        MigrateCommandCodec.encode(cfg.charset, host, port, keySelector, destinationDb, timeout, *option)
    }
    return MigrateCommandCodec.decode(topology.handle(commandRequest), cfg.charset)
}
