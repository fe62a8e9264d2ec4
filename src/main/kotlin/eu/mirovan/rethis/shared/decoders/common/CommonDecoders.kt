package eu.mirovan.rethis.shared.decoders.common

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.decoders.general.text
import eu.mirovan.rethis.shared.response.common.PopResult
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import java.nio.charset.Charset
import kotlinx.io.Buffer

/** The `[key, element]` reply of a blocking pop; null when the timeout ran out (or on an empty buffer). */
public object LPopDecoder {
    public fun decode(input: Buffer, charset: Charset): PopResult? =
        when (val reply = RTypeDecoder.decode(input, charset)) {
            is RType.Null -> null
            is RType.Arr -> PopResult(reply.value[0].text(), reply.value[1].text())
            else -> throw UnexpectedResponseType("Expected [ARRAY, NULL] but got $reply", null)
        }
}

/** An array of integer 1/0 (or RESP3 booleans) as booleans. */
public object ArrayIntBooleanDecoder {
    public fun decode(input: Buffer, charset: Charset): List<Boolean> =
        when (val reply = RTypeDecoder.decode(input, charset)) {
            is RType.Null -> emptyList()
            is RType.Arr -> reply.value.map { it == RType.Num(1) || it == RType.Bool(true) }
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $reply", null)
        }
}
