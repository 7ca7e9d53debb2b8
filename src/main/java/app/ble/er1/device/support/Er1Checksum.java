/*
 * Computes the check byte that UniversalBleCmd.build writes into the last slot of every outgoing
 * frame.
 */
package app.ble.er1.device.support;

/**
 * Check byte of an ER1 frame: CRC-8 (polynomial 0x07, initial value 0) over every byte of the
 * frame except the last one, which is where the check byte goes.
 */
public class Er1Checksum {

    public static byte getCheckSum(byte[] frame) {
        int crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
            // Masks to 8 bits after each byte, since the left shifts can push bits past bit 7.
            crc &= 0xFF;
        }
        return (byte) crc;
    }
}
