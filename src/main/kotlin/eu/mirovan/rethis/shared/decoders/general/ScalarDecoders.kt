package eu.mirovan.rethis.shared.decoders.general

import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import java.nio.charset.Charset
import kotlinx.io.Buffer
import kotlinx.io.readLineStrict

// Each decoder reads the rest of a reply whose type byte parseCode consumed, and gives a default
// on an empty buffer: the reply of a command queued in a pipeline or a transaction.

public object IntegerDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): Long =
        if (input.exhausted()) 0 else input.readLineStrict().toLong()
}

public object SimpleStringDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): String =
        if (input.exhausted()) "" else input.readLineStrict()
}

public object BooleanDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): Boolean =
        !input.exhausted() && input.readLineStrict() == "t"
}

/** Bulk and verbatim strings; a verbatim string loses its `txt:` format prefix. */
public object BulkStringDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): String =
        decodeNullable(input, charset, code) ?: throw UnexpectedResponseType("Expected [BULK] but got null", null)

    public fun decodeNullable(input: Buffer, charset: Charset, code: RespCode): String? {
        if (input.exhausted()) return ""
        return when (val value = RTypeDecoder.read(input, charset, code)) {
            is RType.Null -> null
            else -> value.text()
        }
    }
}

public object BulkByteArrayDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): ByteArray =
        decodeNullable(input, charset, code) ?: throw UnexpectedResponseType("Expected [BULK] but got null", null)

    public fun decodeNullable(input: Buffer, charset: Charset, code: RespCode): ByteArray? =
        if (input.exhausted()) ByteArray(0) else RTypeDecoder.readBulk(input)
}

/** Throws the error reply as [RedisError]. */
public object SimpleErrorDecoder {
    public fun decode(buffer: Buffer, charset: Charset, code: RespCode): Nothing =
        throw RedisError(buffer.readLineStrict())
}

/** Throws the RESP3 bulk error reply as [RedisError]. */
public object BulkErrorDecoder {
    public fun decode(buffer: Buffer, charset: Charset, code: RespCode): Nothing =
        throw RedisError(RTypeDecoder.readBulk(buffer)?.toString(charset).orEmpty())
}
