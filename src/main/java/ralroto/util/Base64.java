/*
 * Standard Base64 (RFC 4648, with padding) through java.util.Base64. decode throws
 * IllegalArgumentException on characters outside the alphabet.
 */
package ralroto.util;

/**
 * Base64 encoding and decoding.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String str) {
		return java.util.Base64.getDecoder().decode(str);
	}
}
