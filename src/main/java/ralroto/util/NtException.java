/*
 * An IOException carrying an NT status code (or, with winerr, a Win32 error code). The message is
 * the status's description where the table below knows it, else the code in hex. The table holds
 * the statuses the Netlogon calls return.
 */
package ralroto.util;

import java.io.IOException;

/**
 * Signals a failed NT status returned by a remote call.
 */
public class NtException extends IOException {

	static final int[] CODES = {
		0xC0000005, 0xC000000D, 0xC0000022, 0xC000005E, 0xC0000064, 0xC000006A,
		0xC000006D, 0xC000006E, 0xC000006F, 0xC0000070, 0xC0000071, 0xC0000072,
		0xC00000BB, 0xC00000DF, 0xC000018B, 0xC000018D, 0xC0000192, 0xC0000193,
		0xC0000224, 0xC0000234, 0xC0000388
	};
	static final String[] MESSAGES = {
		"Access violation", "Invalid parameter", "Access denied",
		"No logon servers are available", "The user name does not exist",
		"The password is incorrect", "Logon failure", "Account restriction",
		"The account is not allowed to log on at this time",
		"The account is not allowed to log on from this workstation",
		"The password has expired", "The account is disabled", "The request is not supported",
		"The domain does not exist", "No trust account exists for this computer",
		"The trust relationship failed", "The Netlogon service is not started",
		"The account has expired", "The password must be changed", "The account is locked out",
		"A downgrade attack was detected"
	};

	int status;

	public NtException(int status, boolean winerr) {
		super(getMessage(status, winerr));
		this.status = status;
	}

	static String getMessage(int status, boolean winerr) {
		if (!winerr) {
			for (int i = 0; i < CODES.length; i++) {
				if (CODES[i] == status)
					return MESSAGES[i];
			}
		}
		return (winerr ? "Win32 error 0x" : "NT status 0x") + Hexdump.toHexString(status, 8);
	}

	public int getStatus() {
		return status;
	}
}
