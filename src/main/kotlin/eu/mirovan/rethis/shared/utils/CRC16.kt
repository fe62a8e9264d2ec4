package eu.mirovan.rethis.shared.utils

/**
 * CRC16/XMODEM of a key, as a Redis Cluster hashes it: when the key holds a non-empty `{tag}`,
 * only the tag is hashed. The slot is the result modulo 16384.
 */
public object CRC16 {
    private val table = IntArray(256) { byte ->
        var crc = byte shl 8
        repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        crc and 0xFFFF
    }

    public fun lookup(bytes: ByteArray): Int {
        val open = bytes.indexOf('{'.code.toByte())
        val close = if (open < 0) -1 else (open + 1 until bytes.size).firstOrNull { bytes[it] == '}'.code.toByte() } ?: -1
        val from = if (close > open + 1) open + 1 else 0
        val to = if (close > open + 1) close else bytes.size
        var crc = 0
        for (i in from until to) crc = ((crc shl 8) xor table[((crc shr 8) xor bytes[i].toInt()) and 0xFF]) and 0xFFFF
        return crc
    }
}
