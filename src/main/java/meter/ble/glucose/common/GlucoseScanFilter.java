/*
 * Walks advertisement structures and returns at the first Glucose service UUID found.
 */
package meter.ble.glucose.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Whether an advertisement lists the Glucose service (0x1808) among its 16- or 128-bit service
 * UUIDs.
 */
public class GlucoseScanFilter {

    public static boolean matches(byte[] scanRecord) {
        if (scanRecord == null) return false;
        UUID glucose = GlucoseGattAttributes.GLUCOSE_SERVICE;
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the data, and a structure that would run past the record ends the
            // walk.
            if (length == 0 || i + length >= scanRecord.length) break;
            int type = scanRecord[i + 1] & 0xFF;
            // The length byte includes the type byte, so the data is length - 1 bytes, read
            // little-endian.
            ByteBuffer data = ByteBuffer.wrap(scanRecord, i + 2, length - 1).order(ByteOrder.LITTLE_ENDIAN);
            if (type == 0x02 || type == 0x03) {
                while (data.remaining() >= 2) {
                    // For example 03 03 08 18 is read as 0x1808 and matches.
                    if ((data.getShort() & 0xFFFF) == 0x1808) return true;
                }
            } else if (type == 0x06 || type == 0x07) {
                while (data.remaining() >= 16) {
                    // The first 8 bytes are the least significant half of a 128-bit UUID.
                    long lsb = data.getLong();
                    if (new UUID(data.getLong(), lsb).equals(glucose)) return true;
                }
            }
            i += length + 1;
        }
        return false;
    }
}
