@file:JvmName("Resp")

package eu.mirovan.rethis.utils

import eu.mirovan.rethis.shared.types.RespCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

private val CRLF = "\r\n".encodeToByteArray()

/**
 * Consumes the type byte of the reply at the head of the buffer and returns its type. An empty
 * buffer (the reply of a command queued in a pipeline or a transaction) gives [default], so the
 * decoder takes its success path and returns its default value.
 */
public fun Buffer.parseCode(default: RespCode): RespCode = if (exhausted()) default else RespCode.fromCode(readByte())

@JvmName("parseCodeOf")
public fun parseCode(input: Buffer, default: RespCode): RespCode = input.parseCode(default)

/** Writes `$<len>\r\n<bytes>\r\n`. */
public fun Buffer.writeBulkString(bytes: ByteArray) {
    writeLength('$', bytes.size)
    write(bytes)
    write(CRLF)
}

@JvmName("writeBulkStringTo")
public fun writeBulkString(buffer: Buffer, bytes: ByteArray): Unit = buffer.writeBulkString(bytes)

/** Writes `*<n>\r\n`. */
public fun Buffer.writeArrayHeader(arrayLength: Int): Unit = writeLength('*', arrayLength)

@JvmName("writeArrayHeaderTo")
public fun writeArrayHeader(buffer: Buffer, arrayLength: Int): Unit = buffer.writeArrayHeader(arrayLength)

/** Writes a number as its decimal text in a bulk string. */
public fun Buffer.writeLongArg(value: Long, charset: Charset): Unit = writeBulkString(value.toString().toByteArray(charset))

@JvmName("writeLongArgTo")
public fun writeLongArg(buffer: Buffer, value: Long, charset: Charset): Unit = buffer.writeLongArg(value, charset)

private fun Buffer.writeLength(prefix: Char, length: Int) {
    write("$prefix$length".encodeToByteArray())
    write(CRLF)
}
