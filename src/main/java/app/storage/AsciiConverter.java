/*
 * Turns a byte array into a String by casting each byte to a char, one character per byte, with no
 * charset decoding.
 */
package app.storage;

public class AsciiConverter {
    // 字节数组转字符串
    public static String bytesToAscii(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        int length = bytes.length;
        int i = 0;
        while (i < length) {
            char ch = (char) bytes[i];
            builder.append(ch);
            i++;
        }
        return builder.toString();
    }
}
