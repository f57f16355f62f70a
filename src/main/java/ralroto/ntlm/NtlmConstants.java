/*
 * Shared constants for NTLM message handling: the eight-byte message signature ending in a zero
 * byte, zero-filled blocks of 8, 16 and 24 bytes, eight-byte version fields, the charset for
 * Unicode strings, and the negotiate flag bits.
 */
package ralroto.ntlm;

interface NtlmConstants {
    byte[] SIGNATURE = new byte[]{ 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
    byte[] Z8  = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
    byte[] Z16 = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    byte[] Z24 = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    byte[] VERSION5 = new byte[]{ 5, 2, (byte) 0xce, 14,  0 , 0, 0, 15 };
    byte[] VERSION10 = { 10, 0, (byte) 0x39, (byte) 0x38,  0 , 0, 0, 15 };
    byte[] VERSION = new byte[]{ 10, 0, (byte) 0xba, (byte) 0x47,  0 , 0, 0, 15 };
    String UNI_ENCODING = "UTF-16LE";

    int NTLMSSP_CHALLENGE_MESSAGE = 0x00000002;
    int NTLMSSP_AUTHENTICATE_MESSAGE = 0x00000003;

    /**
     * Flags are single bits OR-ed into one int; NTLMSSP_NEGOTIATE_56 is the sign bit, so test a
     * flag with (flags & X) != 0, not with a greater-than comparison.
     */
    int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
    int NTLMSSP_NEGOTIATE_OEM = 0x00000002;
    int NTLMSSP_REQUEST_TARGET = 0x00000004;
    int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
    int NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
    int NTLMSSP_NEGOTIATE_LM_KEY = 0x00000080;
    int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
    int NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED = 0x00001000;
    int NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x00002000;
    int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    int NTLMSSP_TARGET_TYPE_DOMAIN = 0x00010000;
    int NTLMSSP_TARGET_TYPE_SERVER = 0x00020000;
    int NTLMSSP_TARGET_TYPE_SHARE = 0x00040000;
    int NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;
    int NTLMSSP_NEGOTIATE_VERSION = 0x02000000;
    int NTLMSSP_NEGOTIATE_128 = 0x20000000;
    int NTLMSSP_NEGOTIATE_KEY_EXCH = 0x40000000;
    int NTLMSSP_NEGOTIATE_56 = 0x80000000;

}
