package eu.mirovan.rethis.shared.types

/**
 * The RESP2 and RESP3 reply types, by the byte a reply starts with.
 */
public enum class RespCode(private val code: Char) {
    SIMPLE_STRING('+'),
    SIMPLE_ERROR('-'),
    INTEGER(':'),
    BULK('$'),
    ARRAY('*'),
    NULL('_'),
    BOOLEAN('#'),
    DOUBLE(','),
    BIG_NUMBER('('),
    BULK_ERROR('!'),
    VERBATIM('='),
    MAP('%'),
    SET('~'),
    ATTRIBUTE('|'),
    PUSH('>');

    public companion object {
        public fun fromCode(byte: Byte): RespCode =
            entries.firstOrNull { it.code.code.toByte() == byte }
                ?: throw UnexpectedResponseType("Unknown reply type '${byte.toInt().toChar()}'", null)
    }
}
