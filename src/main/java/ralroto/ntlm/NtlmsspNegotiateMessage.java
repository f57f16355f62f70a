package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

class NtlmsspNegotiateMessage extends NtlmsspMessage {
    void encode(ByteBuffer dst) throws EncodingException {
        dst.encodeBytes(SIGNATURE, 0, SIGNATURE.length);
        dst.encodeUint32le(0x00000001);
        dst.encodeUint32le(negotiateFlags);
        dst.encodeBytes(Z8, 0, Z8.length);
        dst.encodeBytes(Z8, 0, Z8.length);
        dst.encodeBytes(VERSION, 0, VERSION.length);
    }
    /**
     * Reads signature, then requires message type 1; the version is read only when its flag is
     * set.
     */
    void decode(ByteBuffer src) throws EncodingException {
        decodeSignature(src);
        if (src.decodeUint32le() != 0x00000001) {
            throw new EncodingException("Not a Type 1 message (NTLMSSP_NEGOTIATE_MESSAGE)");
        }
        // Created before the flags are read and passed to each decodeString call as the base for
        // the string field contents.
        ByteBuffer payload = src.derive(0);
        this.negotiateFlags = src.decodeUint32le();
        decodeString(src, payload);
        // The second string field may be missing from short messages
        boolean isWorkstationMissing = false;
        if ((negotiateFlags & NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED) == 0) {
            // Without that flag there must still be 8 bytes left for the field's length/offset
            if (src.getRemaining() < 8) isWorkstationMissing = true;
        }
        if (!isWorkstationMissing) decodeString(src, payload);
        // Version is only present when NTLMSSP_NEGOTIATE_VERSION is set
        if ((negotiateFlags & NTLMSSP_NEGOTIATE_VERSION) != 0) {
            version = decodeVersion(src);
        }
    }
}
