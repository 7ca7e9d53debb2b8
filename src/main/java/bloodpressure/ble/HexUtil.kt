/*
 * Parses hex text and reads checksums and big-endian integers from raw packet bytes.
 */
package bloodpressure.ble

/**
 * Byte helpers for the cuff's packets.
 */
object HexUtil {
    /** "ae01" → [0xAE, 0x01]. */
    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** XOR of bytes[from until toExclusive]. */
    fun xorChecksum(bytes: ByteArray, from: Int, toExclusive: Int): Byte {
        var x = 0
        // Sign-extended bits cancel out, as toByte keeps only the low 8.
        for (i in from until toExclusive) x = x xor bytes[i].toInt()
        return x.toByte()
    }

    /** Unsigned big-endian value of bytes[offset until offset + length]. */
    fun bytesToInt(bytes: ByteArray, offset: Int, length: Int): Int {
        var v = 0
        // Reads the most significant byte first: [0x01, 0x02] gives 258; lengths above 4 keep only
        // the last 4 bytes.
        for (i in offset until offset + length) v = (v shl 8) or (bytes[i].toInt() and 0xFF)
        return v
    }
}
