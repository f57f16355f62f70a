/*
 * An IOException subtype for decode failures such as reading past a buffer's end; the second
 * constructor attaches its cause through initCause.
 */
package ralroto.io;

import java.io.IOException;

/**
 * Thrown when a buffer underflow occurs.
 */
@SuppressWarnings("serial")
public class EncodingException extends IOException {

	public EncodingException(String message) {
		super(message);
	}

	public EncodingException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}
}
