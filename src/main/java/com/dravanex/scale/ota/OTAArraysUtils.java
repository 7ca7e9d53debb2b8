/*
 * Static helpers for OTA byte handling: they render byte arrays as hex, signed decimals or charset
 * text, parse hex strings back to bytes, compare arrays by content, read a little-endian int and
 * reverse arrays. Each method stands alone with no shared state, so they can be called in any
 * order.
 */
package com.dravanex.scale.ota;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public final class OTAArraysUtils {
    /**
     * The private constructor stops instantiation, so the class is only used through its static
     * methods.
     */
    private OTAArraysUtils(){}

    /**
     * Each byte is written as two uppercase hex digits, and a negative byte prints unsigned, e.g.
     * {0x0A, -1} with ":" gives "0A:FF". Null or empty input gives "".
     */
    public static String bytesToHexString(byte[] src, String separate) {
        if (src == null || src.length == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        Formatter fmt = new Formatter(stringBuilder);
        fmt.format("%02X", src[0]);

        for (int i = 1; i < src.length; i++) {

            // A null, empty or whitespace-only separator is skipped, so the hex pairs run
            // together, e.g. "0AFF".
            if (separate != null && !separate.trim().isEmpty()) {
                stringBuilder.append(separate);
            }
            fmt.format("%02X", src[i]);
        }

        fmt.flush();
        fmt.close();

        return stringBuilder.toString();
    }

    /**
     * 字节Byte[4]转int类型（小端模式）
     * @param bytes 字节数组
     * @param offset  偏移量
     * @return int
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        // Only an array of exactly four bytes is decoded; any other length returns 0.
        if (bytes.length != 4) {
            return 0;
        }
        // Masking with 0xff stops sign extension before shifting. The lowest byte comes first, so
        // {1,0,0,0} gives 1 and {0,0,0,(byte)0x80} gives Integer.MIN_VALUE.
        return (((int) bytes[offset + 0]) & 0xff) |
                (((int) bytes[offset + 1]) & 0xff) << 8 |
                (((int) bytes[offset + 2]) & 0xff) << 16 |
                (((int) bytes[offset + 3]) & 0xff) << 24;
    }

    /**
     * 把byte[]的内容显示成让人看得懂的内容
     *
     * @param bytes 字节数组
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        if (bytes.length == 0) {
            return "[]";
        }
        // Values print as signed decimals, e.g. {1,-1} gives "[1, -1]". The builder is presized at
        // six chars per byte.
        StringBuilder buf = new StringBuilder(bytes.length * 6);
        buf.append('[');
        buf.append(bytes[0]);
        for (int i = 1; i < bytes.length; i++) {
            buf.append(", ").append(bytes[i]);
        }
        return buf.append(']').toString();
    }

    /**
     * 判断两个字节数组的内容是否一致.
     *
     * @param data1 字节数组
     * @param data2 字节数组
     * @return true, 如果两个字节数组完全一致, 否则false
     */
    public static boolean equals(byte[] data1, byte[] data2) {
        // The same reference, including both arguments being null, counts as equal before any
        // element is checked.
        if (data1 == data2) {
            return true;
        }
        if (data1 == null || data2 == null) {
            return false;
        }
        if (data1.length != data2.length) {
            return false;
        }
        for (int i = 0; i < data1.length; i++) {
            if (data1[i] != data2[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] hexToBytes(String str) {
        byte[] bytes;
        // A single digit is padded, so "F" gives {0x0F}. Otherwise each two characters make one
        // byte and an odd trailing character is dropped, e.g. "ABC" gives {(byte)0xAB}. "FF" casts
        // to -1, and non-hex text throws NumberFormatException.
        if (str.length() == 1) {
            str = "0" + str;
        }
        int len = str.length() / 2;
        bytes = new byte[len];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 翻转字节数组
     *
     * @param data 字节数组
     */
    public static byte[] reverse(byte[] data) {
        if (data == null) {
            return null;
        }
        // Writes into a new array and leaves the input unchanged, e.g. {1,2,3} gives {3,2,1}.
        byte[] results = new byte[data.length];
        for (int i = 0, j = results.length - 1; j >= 0; i++, j--) {
            results[j] = data[i];
        }
        return results;
    }

    /**
     * Swaps in place between the inclusive indices i and j and returns the same array, e.g.
     * {1,2,3,4} with i=1, j=2 becomes {1,3,2,4}.
     */
    public static byte[] reverse(byte[] a, int i, int j) {
        while (i < j) {
            final byte t = a[j];
            a[j] = a[i];
            a[i] = t;
            i++;
            j--;
        }
        return a;
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException.
     */
    public static String bytesToString(byte[] bytes,String encoding) throws UnsupportedEncodingException {
        return new String(bytes,encoding);
    }
}
