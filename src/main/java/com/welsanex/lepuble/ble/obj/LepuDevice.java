/*
 * Decodes the GET_INFO reply into readable fields once, in the constructor, reading fixed offsets
 * from a padded copy of the payload.
 */
package com.welsanex.lepuble.ble.obj;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import app.ble.er1.util.StringUtils;

/**
 * Device information from the GET_INFO reply: hardware version (a letter) at 0, firmware and
 * bootloader versions at 1..4 and 5..8 (little-endian, one byte a digit), branch code at 9..16,
 * file version at 17, device type at 20..21, protocol version at 22..23, device clock at 24..30,
 * serial-number length at 37 and the serial number from 38.
 */
public class LepuDevice {
    /**
     * Transient, so Java serialization skips the raw copy.
     */
    private final transient byte[] bytes;
    public final String hwV;
    public final String fwV;
    public final String btlV;
    public final String branchCode;
    public final int fileV;
    public final int deviceType;
    public final String protocolV;
    public final String curTime;
    public final String sn;

    public LepuDevice(byte[] content) {
        // Zero-padded to at least 38 bytes, so every fixed offset reads in bounds even from a
        // short reply.
        bytes = Arrays.copyOf(content, Math.max(content.length, 38));
        hwV = String.valueOf((char) bytes[0]);
        fwV = version(1);
        btlV = version(5);
        branchCode = ascii(9, 8);
        fileV = u8(17);
        // Little-endian: bytes 0x01, 0x02 give 513.
        deviceType = u8(20) | (u8(21) << 8);
        protocolV = u8(22) + "." + u8(23);
        curTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                u8(24) | (u8(25) << 8), u8(26), u8(27), u8(28), u8(29), u8(30));
        // The length is capped by the bytes after offset 38, so a padded 38-byte copy yields an
        // empty serial.
        sn = ascii(38, Math.min(u8(37), bytes.length - 38));
    }

    private int u8(int i) {
        return bytes[i] & 0xFF;
    }

    private String version(int at) {
        // Prints the highest byte first: bytes 0x01, 0x00, 0x02, 0x00 at the offset give 0.2.0.1.
        return u8(at + 3) + "." + u8(at + 2) + "." + u8(at + 1) + "." + u8(at);
    }

    private String ascii(int at, int n) {
        return StringUtils.INSTANCE.trimStr(new String(bytes, at, n, StandardCharsets.US_ASCII));
    }
}
