/*
 * Converts between bytes and hex text: encoding writes two digits per byte from a lower- or
 * upper-case table, and decoding looks up each pair of characters in an upper-case digit string.
 */
package app.storage;

public class HexUtil {

	protected static final char[] hexDigitsLower = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f'};
	protected static final char[] hexDigitsUpper = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F'};

	public static byte hexCharToByte(char c) {
		String hexChars = "0123456789ABCDEF";
		return (byte) hexChars.indexOf(c);
	}

	protected static char[] encodeHexChars(byte[] data, char[] digits) {
		if (data == null) {
			return null;
		}
		int len = data.length;
		char[] out = new char[len << 1];
		int j = 0;
		for (int i = 0; i < len; i++) {
			// Masking before the shift keeps the index in 0 to 15 for negative bytes: -1 gives
			// 0xf0 >>> 4 = 15, so byte 0xFF becomes "ff".
			out[j++] = digits[(0xf0 & data[i]) >>> 4];
			out[j++] = digits[0xf & data[i]];
		}
		return out;
	}

	public static String encodeHex(byte[] data) {
		return encodeHexWithFlag(data, true);
	}

	public static String encodeHexWithFlag(byte[] data, boolean toLowerCase) {
		return encodeHexToString(data, toLowerCase ? hexDigitsLower : hexDigitsUpper);
	}

	public static String encodeHexToString(byte[] data, char[] digits) {
		return new String(encodeHexChars(data, digits));
	}

	public static byte[] hexToBytes(String hexString) {
		// Null or empty input returns null rather than an empty array.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Upper-casing first lets a to f match the upper-case lookup string.
		hexString = hexString.toUpperCase();
		// Integer halving drops an odd trailing character: "ABC" decodes to the single byte 0xAB.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			bytes[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
		}
		return bytes;
	}

}
