package eu.mirovan.rethis.shared.types

import kotlinx.io.Buffer

/**
 * One encoded command: its RESP bytes, whether it reads or writes, whether it blocks its
 * connection, its name, and the cluster slot of its keys when the codec computed one.
 */
public data class CommandRequest(
    val data: Buffer,
    val operation: RedisOperation,
    val isBlocking: Boolean,
    val command: String,
    val computedSlot: Int? = null,
) {
    public infix fun withSlot(slot: Int): CommandRequest = copy(computedSlot = slot)
}
