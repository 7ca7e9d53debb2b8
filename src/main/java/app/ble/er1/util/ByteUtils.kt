/*
 * Byte helpers for the ER1 parsers: little-endian reads, array joining and hex dumps.
 */
package app.ble.er1.util

object ByteUtils {
    /** Unsigned little-endian value of up to 4 bytes. */
    fun littleBytes2Int(bytes: ByteArray): Int {
        var value = 0
        // Walks from the last byte down, so [0x14, 0x00] gives 20; with more than 4 bytes, the
        // high ones are shifted out.
        for (i in bytes.indices.reversed()) value = (value shl 8) or (bytes[i].toInt() and 0xFF)
        return value
    }

    fun concat(a: ByteArray?, b: ByteArray): ByteArray = if (a == null) b else a + b

    fun bytes2str(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it) }
}
