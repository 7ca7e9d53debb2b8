/*
 * Turns ER1 reply bytes into objects: Er1Response splits a frame into header fields and payload,
 * and the other classes read that payload as real-time data, a file list, or a file assembled
 * chunk by chunk through Er1File.addContent.
 */
package com.welsanex.lepuble.ble.cmd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.er1.util.ByteUtils;
import app.ble.er1.util.StringUtils;

/** Replies of the ER1 protocol, parsed from a checked frame or from its payload. */
public class Er1BleResponse {

    /** One frame: cmd at 1, packet type at 3 (1 = accepted), sequence at 4, length at 5..6. */
    public static class Er1Response {
        public final int cmd;
        public final int pkgType;
        public final int pkgNo;
        public final int len;
        public final byte[] content;

        /**
         * Needs at least 7 bytes; if a frame ends before 7 + len, copyOfRange zero-pads content to
         * len.
         */
        public Er1Response(byte[] bytes) {
            cmd = bytes[1] & 0xFF;
            pkgType = bytes[3];
            pkgNo = bytes[4] & 0xFF;
            // Bytes 5 and 6 as 0x14, 0x00 give len 20, so content is bytes 7 to 26.
            len = ByteUtils.INSTANCE.littleBytes2Int(Arrays.copyOfRange(bytes, 5, 7));
            content = Arrays.copyOfRange(bytes, 7, 7 + len);
        }
    }

    /** Real-time data: a 20-byte parameter block, then the ECG wave. */
    public static class RtData {
        public final RtParam param;

        public RtData(byte[] content) {
            // copyOf truncates the payload to 20 bytes or zero-pads a shorter one, so RtParam
            // always reads within bounds.
            param = new RtParam(Arrays.copyOf(content, 20));
        }
    }

    /** Heart rate in beats per minute, 2 bytes little-endian at 0. */
    public static class RtParam {
        public final int hr;

        public RtParam(byte[] bytes) {
            // For example 0x48, 0x00 gives 72.
            hr = ByteUtils.INSTANCE.littleBytes2Int(Arrays.copyOfRange(bytes, 0, 2));
        }
    }

    public static class RtRriData {
        public final byte[] content;

        public RtRriData(byte[] content) {
            // Keeps the caller's array itself, so later changes to it show here.
            this.content = content;
        }
    }

    /** Count at 0, then that many 16-byte file names. */
    public static class Er1FileList {
        public final List<byte[]> fileList = new ArrayList<>();

        public Er1FileList(byte[] content) {
            // The count is capped by the names that fit: 40 bytes with a count of 5 hold (40 - 1)
            // / 16 = 2 names.
            int count = content.length == 0 ? 0 : Math.min(content[0] & 0xFF, (content.length - 1) / 16);
            for (int i = 0; i < count; i++) {
                fileList.add(Arrays.copyOfRange(content, 1 + i * 16, 17 + i * 16));
            }
        }

        @Override
        public String toString() {
            List<String> names = new ArrayList<>();
            for (byte[] name : fileList) {
                names.add(StringUtils.INSTANCE.trimStr(new String(name, StandardCharsets.UTF_8)));
            }
            return "[" + String.join(", ", names) + "]";
        }
    }

    /** A file being read from the device; index is how many bytes have arrived. */
    public static class Er1File {
        public final String fileName;
        public final int fileSize;
        public final byte[] content;
        private int index = 0;

        public Er1File(String fileName, int fileSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            content = new byte[fileSize];
        }

        public int getIndex() {
            return index;
        }

        public void addContent(byte[] bytes) {
            // Once fileSize bytes have arrived, further chunks are ignored.
            if (index >= fileSize) {
                return;
            }
            // Only the part that still fits is copied: fileSize 100, index 90 and a 20-byte chunk
            // copy 10 bytes and bring index to 100.
            int n = Math.min(bytes.length, fileSize - index);
            System.arraycopy(bytes, 0, content, index, n);
            index += n;
        }
    }
}
