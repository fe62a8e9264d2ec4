@file:JvmName("Replies")

package eu.mirovan.rethis.shared.utils

import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RespCode
import kotlinx.io.Buffer
import kotlinx.io.readLineStrict
import kotlinx.io.readString

/** The reply given to a command queued in a pipeline or a transaction: a new empty buffer. */
public val EMPTY_BUFFER: Buffer get() = Buffer()

/**
 * Reads the text of an error reply whose type byte [code] was consumed, as the cause of an
 * unexpected reply; null for any other type.
 */
public fun Buffer.tryInferCause(code: RespCode): Throwable? = when (code) {
    RespCode.SIMPLE_ERROR -> RedisError(readLineStrict())
    RespCode.BULK_ERROR -> RedisError(readString(readLineStrict().toLong()).also { readLineStrict() })
    else -> null
}

@JvmName("tryInferCauseOf")
public fun tryInferCause(input: Buffer, code: RespCode): Throwable? = input.tryInferCause(code)
