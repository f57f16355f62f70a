/*
 * RC4 key stream over the JDK's ARCFOUR cipher. One instance is one continuous stream: every
 * update advances it, and encryption and decryption are the same operation.
 */
package ralroto.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed RC4 stream.
 */
public class RC4 {

	Cipher cipher;

	public RC4(byte[] key) {
		try {
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException("RC4 unavailable", gse);
		}
	}

	/**
	 * XORs len bytes of src from off with the stream into dst at doff; src and dst may be the
	 * same range.
	 */
	public void update(byte[] src, int off, int len, byte[] dst, int doff) {
		try {
			cipher.update(src, off, len, dst, doff);
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException("RC4 update failed", gse);
		}
	}
}
