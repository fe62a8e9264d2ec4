/*
 * Turns one RESP reply held in a buffer into an RType tree. decode reads the type byte and throws
 * a top-level error; read dispatches on the code and calls itself once for each element of an
 * aggregate; the private helpers read lengths, bulk bodies and map pairs. Every branch consumes
 * its reply up to and including the last CRLF, so after a nested read the buffer stands at the
 * next element.
 */
package eu.mirovan.rethis.shared.decoders.general

import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import java.nio.charset.Charset
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.io.readLineStrict

/**
 * Reads any RESP2 or RESP3 reply, aggregates nested. An empty buffer gives [RType.Null]; an error
 * reply at the top is thrown as [RedisError], while errors inside an aggregate (EXEC's replies)
 * stay [RType.Err].
 */
public object RTypeDecoder {
    public fun decode(input: Buffer, charset: Charset): RType {
        if (input.exhausted()) return RType.Null
        return when (val value = read(input, charset, RespCode.fromCode(input.readByte()))) {
            is RType.Err -> throw RedisError(value.message)
            else -> value
        }
    }

    internal fun read(input: Buffer, charset: Charset, code: RespCode): RType = when (code) {
        RespCode.SIMPLE_STRING, RespCode.BIG_NUMBER -> RType.Str(input.readLineStrict())
        RespCode.SIMPLE_ERROR -> RType.Err(input.readLineStrict())
        RespCode.INTEGER -> RType.Num(input.readLineStrict().toLong())
        // The `_\r\n` reply still has its empty line to consume.
        RespCode.NULL -> RType.Null.also { input.readLineStrict() }
        RespCode.BOOLEAN -> RType.Bool(input.readLineStrict() == "t")
        RespCode.DOUBLE -> RType.Dbl(parseDouble(input.readLineStrict()))
        RespCode.BULK, RespCode.VERBATIM, RespCode.BULK_ERROR ->
            readBulk(input)?.toString(charset)?.let {
                when (code) {
                    RespCode.BULK_ERROR -> RType.Err(it)
                    // A verbatim body starts with a three-letter format and a colon, so
                    // `txt:hello` gives `hello`.
                    RespCode.VERBATIM -> RType.Str(it.substring(4))
                    else -> RType.Str(it)
                }
            } ?: RType.Null
        // A count of -1 gives Null, and `*2\r\n:1\r\n:2\r\n` gives Arr(Num(1), Num(2)).
        RespCode.ARRAY, RespCode.SET, RespCode.PUSH -> readCount(input)?.let { n ->
            RType.Arr(List(n) { read(input, charset, RespCode.fromCode(input.readByte())) })
        } ?: RType.Null
        RespCode.MAP -> RType.Map(readPairs(input, charset))
        // The attribute map is read and dropped, and the reply it annotates, which follows it, is
        // returned instead.
        RespCode.ATTRIBUTE -> {
            readPairs(input, charset)
            read(input, charset, RespCode.fromCode(input.readByte()))
        }
    }

    /** The bytes of a bulk reply whose type byte was consumed; null for `$-1`. */
    internal fun readBulk(input: Buffer): ByteArray? =
        readCount(input)?.let { n -> input.readByteArray(n).also { input.readLineStrict() } }

    /**
     * A negative length, such as the -1 of a RESP2 null, gives null.
     */
    private fun readCount(input: Buffer): Int? = input.readLineStrict().toInt().takeIf { it >= 0 }

    private fun readPairs(input: Buffer, charset: Charset): Map<RType, RType> {
        val n = input.readLineStrict().toInt()
        return (0 until n).associate {
            // Pairs with equal keys collapse into one, and the later pair wins.
            read(input, charset, RespCode.fromCode(input.readByte())) to read(input, charset, RespCode.fromCode(input.readByte()))
        }
    }

    private fun parseDouble(text: String): Double = when (text) {
        "inf" -> Double.POSITIVE_INFINITY
        "-inf" -> Double.NEGATIVE_INFINITY
        "nan" -> Double.NaN
        else -> text.toDouble()
    }
}

/** The text of a scalar reply, or an unexpected-reply error for anything else. */
internal fun RType.text(): String = when (this) {
    is RType.Str -> value
    is RType.Num -> value.toString()
    is RType.Dbl -> value.toString()
    is RType.Bool -> value.toString()
    else -> throw UnexpectedResponseType("Expected a scalar but got $this", null)
}
