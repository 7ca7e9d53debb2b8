/*
 * Walks a raw Bluetooth LE advertisement payload, a sequence of length-type-payload records read
 * little-endian from one ByteBuffer, and builds an AdvertisementData from the complete local name
 * it finds; a parse error yields null.
 */
package bloodpressure.ble

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.UUID

object AdvertisementParser {
    fun parse(advertisementData: ByteArray?): AdvertisementData? {
        try {
            val uuids = mutableListOf<UUID>()
            var localName: String? = null
            if (advertisementData != null) {
                val buffer = ByteBuffer.wrap(advertisementData).order(ByteOrder.LITTLE_ENDIAN)
                // Stops with two or fewer bytes left or at a zero length; a length counts the type
                // byte plus its payload.
                while (buffer.remaining() > 2) {
                    val length = buffer.get()
                    if (length.toInt() == 0) break
                    val type = buffer.get()
                    when (type.toInt()) {
                        0x02, 0x03 -> {
                            var i = length
                            // Each pass reads one 16-bit UUID into the Bluetooth base UUID, e.g.
                            // 0x180D gives 0000180d-0000-1000-8000-00805f9b34fb; a length of 5
                            // yields two UUIDs.
                            while (i >= 2) {
                                uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.short)))
                                i = (i - 2).toByte()
                            }
                        }
                        0x04, 0x05, 0x08 -> {
                            // Minus one because the type byte was already read.
                            buffer.position(buffer.position() + length - 1)
                        }
                        0x06, 0x07 -> {
                            var i = length
                            while (i >= 16) {
                                // The 128-bit UUID is stored low half first, so lsb is read before
                                // msb.
                                val lsb = buffer.long
                                val msb = buffer.long
                                uuids.add(UUID(msb, lsb))
                                i = (i - 16).toByte()
                            }
                        }
                        0x09 -> {
                            // A later name record replaces an earlier one.
                            val nameBytes = ByteArray(length - 1)
                            buffer[nameBytes]
                            try {
                                localName = String(nameBytes, Charset.forName("utf-8"))
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                        }
                        else -> {
                            // skip the payload of any other record type
                            buffer.position(buffer.position() + length - 1)
                        }
                    }
                }
                return AdvertisementData(uuids, localName)
            } else {
                return AdvertisementData()
            }
        } catch (e: Exception) {
            // A length that runs past the buffer's end lands here.
            e.printStackTrace()
            return null
        }
    }
}
