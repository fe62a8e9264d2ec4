package eu.mirovan.rethis.shared.decoders.aggregate

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.decoders.general.text
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RespCode
import java.nio.charset.Charset
import kotlinx.io.Buffer

// Each decoder reads the rest of an array, set or push reply whose type byte parseCode consumed.
// An empty buffer, or a null array, gives an empty collection.

public object ArrayRTypeDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): List<RType> =
        if (input.exhausted()) emptyList()
        else (RTypeDecoder.read(input, charset, code) as? RType.Arr)?.value.orEmpty()
}

public object ArrayStringDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): List<String> =
        ArrayRTypeDecoder.decode(input, charset, code).map { it.text() }
}

public object ArrayLongDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): List<Long> =
        ArrayRTypeDecoder.decode(input, charset, code).map { it.text().toLong() }
}

public object SetStringDecoder {
    public fun decode(input: Buffer, charset: Charset, code: RespCode): Set<String> =
        ArrayStringDecoder.decode(input, charset, code).toSet()
}
