/*
 * Hexadecimal rendering: fixed-width upper-case hex of numbers and byte ranges, and a classic
 * 16-bytes-per-line dump with offset, hex columns and printable characters.
 */
package ralroto.util;

import java.io.PrintStream;

/**
 * Formats numbers and bytes as hexadecimal.
 */
public class Hexdump {

	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes the low size hex digits of val into dst at dstIndex, most significant first.
	 */
	public static void toHexChars(int val, char[] dst, int dstIndex, int size) {
		toHexChars((long)val, dst, dstIndex, size);
	}

	static void toHexChars(long val, char[] dst, int dstIndex, int size) {
		for (int i = dstIndex + size - 1; i >= dstIndex; i--, val >>>= 4) {
			dst[i] = HEX_DIGITS[(int)(val & 0xF)];
		}
	}

	/**
	 * Returns the low size hex digits of val, zero-padded.
	 */
	public static String toHexString(int val, int size) {
		return toHexString(val & 0xFFFFFFFFL, size);
	}

	public static String toHexString(long val, int size) {
		char[] c = new char[size];
		toHexChars(val, c, 0, size);
		return new String(c);
	}

	/**
	 * Returns size hex digits (two per byte) of src starting at srcIndex; an odd size ends with
	 * the high digit of the last byte.
	 */
	public static String toHexString(byte[] src, int srcIndex, int size) {
		char[] c = new char[size];
		for (int i = 0; i < size; i++) {
			int b = src[srcIndex + i / 2];
			c[i] = HEX_DIGITS[(i % 2 == 0 ? b >> 4 : b) & 0xF];
		}
		return new String(c);
	}

	/**
	 * Prints length bytes of src from srcIndex, 16 per line: offset, hex bytes, printable text.
	 */
	public static void hexdump(PrintStream ps, byte[] src, int srcIndex, int length) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < length; off += 16) {
			sb.setLength(0);
			sb.append(toHexString(off, 5)).append(": ");
			int n = Math.min(16, length - off);
			for (int i = 0; i < 16; i++) {
				sb.append(i < n ? toHexString(src, srcIndex + off + i, 2) : "  ");
				sb.append(i == 7 ? "  " : " ");
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				int ch = src[srcIndex + off + i] & 0xFF;
				sb.append(ch < 0x20 || ch > 0x7E ? '.' : (char)ch);
			}
			ps.println(sb);
		}
		ps.flush();
	}
}
