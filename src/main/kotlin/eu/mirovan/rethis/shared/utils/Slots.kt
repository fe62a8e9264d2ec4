@file:JvmName("Slots")

package eu.mirovan.rethis.shared.utils

/**
 * Folds the hash of one more key into the slot found so far: the first is taken as it is, and
 * every later one must fall in the same slot of the 16384, or the request is refused.
 */
public infix fun Int?.validateSlot(next: Int): Int {
    require(this == null || this % 16384 == next % 16384) {
        "CROSSSLOT Keys in request don't hash to the same slot"
    }
    return next
}

@JvmName("validateSlotOf")
public fun validateSlot(current: Int?, next: Int): Int = current.validateSlot(next)
