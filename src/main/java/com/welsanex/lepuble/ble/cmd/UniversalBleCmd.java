/*
 * Frames ER1 requests: each public builder lays out its payload and passes it to build, which adds
 * the header, the sequence number and the Er1Checksum check byte.
 */
package com.welsanex.lepuble.ble.cmd;

import app.ble.er1.device.support.Er1Checksum;

/**
 * Command frames of the ER1 protocol: 0xA5, cmd, ~cmd, packet type 0, sequence number, payload
 * length (2 bytes, little-endian), payload, check byte.
 */
public class UniversalBleCmd {
    public static final int RT_DATA = 0x03;
    public static final int SET_VIBRATE = 0x04;
    public static final int GET_INFO = 0xE1;
    public static final int READ_FILE_LIST = 0xF1;
    public static final int READ_FILE_START = 0xF2;
    public static final int READ_FILE_DATA = 0xF3;
    public static final int READ_FILE_END = 0xF4;

    /**
     * Shared by every command, including Er1BleCmd's, and touched only inside the synchronized
     * build.
     */
    private static int seqNo = 0;

    public static byte[] getInfo() {
        return build(GET_INFO, new byte[0]);
    }

    public static byte[] getRtData() {
        return build(RT_DATA, new byte[]{0x7D});
    }

    public static byte[] setVibrate(boolean on, int threshold1, int threshold2) {
        return build(SET_VIBRATE, new byte[]{(byte) (on ? 1 : 0), (byte) threshold1, (byte) threshold2});
    }

    /** name is the 16-byte file name as the device lists it. */
    public static byte[] readFileStart(byte[] name, int offset) {
        byte[] payload = new byte[20];
        // Names longer than 16 bytes are cut and shorter ones leave zero padding; the offset fills
        // bytes 16 to 19.
        System.arraycopy(name, 0, payload, 0, Math.min(name.length, 16));
        putInt(payload, 16, offset);
        return build(READ_FILE_START, payload);
    }

    public static byte[] readFileData(int offset) {
        byte[] payload = new byte[4];
        putInt(payload, 0, offset);
        return build(READ_FILE_DATA, payload);
    }

    public static byte[] readFileEnd() {
        return build(READ_FILE_END, new byte[0]);
    }

    static synchronized byte[] build(int cmd, byte[] payload) {
        // 7 header bytes, the payload, then one check byte; frame[3], the packet type, stays 0.
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) cmd;
        frame[2] = (byte) ~cmd;
        frame[4] = (byte) seqNo;
        frame[5] = (byte) payload.length;
        frame[6] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 7, payload.length);
        // Runs after the payload is copied, because the CRC covers every byte except this last
        // one.
        frame[frame.length - 1] = Er1Checksum.getCheckSum(frame);
        // Wraps to 0 after 254, so sequence numbers run from 0 to 254.
        seqNo = (seqNo + 1) % 255;
        return frame;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: offset 0x12345678 is written as 78 56 34 12.
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
