/*
 * Fixed-width integer codecs for byte arrays. enc_* write the value at di and return the number of
 * bytes written; dec_* read it from si. No bounds checks beyond those of the array itself.
 */
package ralroto.util;

/**
 * Encodes and decodes 16, 32 and 64 bit integers in little-endian and big-endian byte order.
 */
public class Encdec {

	public static int enc_uint16le(short s, byte[] dst, int di) {
		dst[di] = (byte)s;
		dst[di + 1] = (byte)(s >> 8);
		return 2;
	}

	public static int enc_uint16be(short s, byte[] dst, int di) {
		dst[di] = (byte)(s >> 8);
		dst[di + 1] = (byte)s;
		return 2;
	}

	public static int enc_uint32le(int i, byte[] dst, int di) {
		enc_uint16le((short)i, dst, di);
		enc_uint16le((short)(i >> 16), dst, di + 2);
		return 4;
	}

	public static int enc_uint32be(int i, byte[] dst, int di) {
		enc_uint16be((short)(i >> 16), dst, di);
		enc_uint16be((short)i, dst, di + 2);
		return 4;
	}

	public static int enc_uint64le(long l, byte[] dst, int di) {
		enc_uint32le((int)l, dst, di);
		enc_uint32le((int)(l >> 32), dst, di + 4);
		return 8;
	}

	public static int enc_uint64be(long l, byte[] dst, int di) {
		enc_uint32be((int)(l >> 32), dst, di);
		enc_uint32be((int)l, dst, di + 4);
		return 8;
	}

	public static short dec_uint16le(byte[] src, int si) {
		return (short)((src[si] & 0xFF) | ((src[si + 1] & 0xFF) << 8));
	}

	public static short dec_uint16be(byte[] src, int si) {
		return (short)(((src[si] & 0xFF) << 8) | (src[si + 1] & 0xFF));
	}

	public static int dec_uint32le(byte[] src, int si) {
		return (dec_uint16le(src, si) & 0xFFFF) | (dec_uint16le(src, si + 2) << 16);
	}

	public static int dec_uint32be(byte[] src, int si) {
		return (dec_uint16be(src, si) << 16) | (dec_uint16be(src, si + 2) & 0xFFFF);
	}

	public static long dec_uint64le(byte[] src, int si) {
		return (dec_uint32le(src, si) & 0xFFFFFFFFL) | ((long)dec_uint32le(src, si + 4) << 32);
	}

	public static long dec_uint64be(byte[] src, int si) {
		return ((long)dec_uint32be(src, si) << 32) | (dec_uint32be(src, si + 4) & 0xFFFFFFFFL);
	}
}
