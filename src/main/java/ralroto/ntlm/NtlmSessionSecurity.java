/*
 * Derives NTLM signing and sealing keys from the provider's session key, then signs outgoing
 * buffers in wrap and checks incoming ones in unwrap, RC4-encrypting the payload as well when
 * sealing is negotiated. Each instance holds one RC4 keystream and one sequence number that both
 * feed every signature, so messages must go through wrap or unwrap in the same order the peer
 * handles them. The two-argument constructor selects the NTLMv1 form, an RC4-encrypted CRC32. The
 * three-argument constructor signs with HMAC-MD5 and uses per-direction MD5-derived keys when
 * extended session security is negotiated. Key derivation failures surface as
 * SecurityProviderException.
 */
package ralroto.ntlm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityProviderException;
import ralroto.util.Encdec;
import ralroto.util.LogStream;
import ralroto.util.RC4;

class NtlmSessionSecurity implements NtlmConstants {

    /**
     * The trailing \0 is part of each constant, so computeKey hashes it too.
     */
    static final byte[] CLIENT_TO_SERVER_SIGNING = "session key to client-to-server signing key magic constant\0".getBytes();
    static final byte[] SERVER_TO_CLIENT_SIGNING = "session key to server-to-client signing key magic constant\0".getBytes();
    static final byte[] CLIENT_TO_SERVER_SEALING = "session key to client-to-server sealing key magic constant\0".getBytes();
    static final byte[] SERVER_TO_CLIENT_SEALING = "session key to server-to-client sealing key magic constant\0".getBytes();


    /**
     * Returns the 16-byte MD5 digest of the session key followed by the constant; the shown code
     * calls it only when extended session security is negotiated.
     */
    static byte[] computeKey( byte[] sessionKey, byte[] constant ) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
	    md5.update( sessionKey );
	    md5.update( constant );
	    return md5.digest();
    }

    /**
     * Its sessionKey is read only in the constructors.
     */
    NtlmSecurityProvider provider; // used for sessionKey
    boolean doNTLMv1 = false;
    boolean doSealing = false;
    boolean doKeyExch = false;
    byte[] signingKey, sealingKey;

    /**
     * Starts at 0 and is incremented only after a successful wrap or unwrap, so a call that throws
     * leaves the count where it was.
     */
    int seqNum = 0;
    /**
     * Keyed once in a constructor and never re-keyed, so one keystream serves payload sealing and
     * signature encryption across all calls; each call's RC4 use moves it forward, and the peer
     * must follow the same sequence.
     */
    RC4 rc4;

    /**
     * With extended session security, isClientToServer chooses the client-to-server or
     * server-to-client constants; without it both keys are the raw session key. doNTLMv1 stays
     * false, so wrap and unwrap take the HMAC path.
     */
    NtlmSessionSecurity( NtlmSecurityProvider provider, boolean isClientToServer, int ntlmsspFlags ) throws SecurityProviderException {
        this.provider = provider;
        doSealing = ( ntlmsspFlags & NTLMSSP_NEGOTIATE_SEAL ) != 0;
        doKeyExch = ( ntlmsspFlags & NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0;
        try {
            if(( ntlmsspFlags & NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 ) {
                signingKey = computeKey( provider.sessionKey, isClientToServer ?
                            CLIENT_TO_SERVER_SIGNING : SERVER_TO_CLIENT_SIGNING );
                sealingKey = computeKey( provider.sessionKey, isClientToServer ?
                            CLIENT_TO_SERVER_SEALING : SERVER_TO_CLIENT_SEALING );
            } else {
                signingKey = sealingKey = provider.sessionKey;
            }
            // RC4 is keyed with the whole sealingKey array, 16 bytes when it comes from
            // computeKey.
            rc4 = new RC4( sealingKey );
	    } catch( GeneralSecurityException gse ) {
            LogStream log = LogStream.getInstance();
	        // The stack trace is logged only at level 1 or above, then wrapped and rethrown.
	        if( LogStream.level >= 1 ) gse.printStackTrace( log );
	        throw new SecurityProviderException( 0, "Failed to compute NTLM signing and sealing keys", gse );
	    }
    }
    /**
     * NTLMv1 form: no key derivation, both keys are the session key, and doNTLMv1 switches wrap
     * and unwrap to the CRC32 signature.
     */
    NtlmSessionSecurity( NtlmSecurityProvider provider, int ntlmsspFlags ) throws SecurityProviderException {
        this.provider = provider;
        doNTLMv1 = true;
        doSealing = ( ntlmsspFlags & NTLMSSP_NEGOTIATE_SEAL ) != 0;
        doKeyExch = ( ntlmsspFlags & NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0;
        signingKey = sealingKey = provider.sessionKey;
        rc4 = new RC4( sealingKey );
    }

    /**
     * Builds the 16-byte signature: version 1 in bytes 0-3, the first 8 bytes of
     * HMAC-MD5(signingKey, seqNum followed by data) in bytes 4-11, and seqNum in bytes 12-15. The
     * MAC covers the data as passed, so wrap calls this before sealing and unwrap after unsealing.
     * Example: seqNum 2 puts 02 00 00 00 in bytes 12-15.
     */
    byte[] computeSignature( byte[] data, int off, int len ) 
                    throws GeneralSecurityException {
        byte[] signature = new byte[16];

        Encdec.enc_uint32le( 1, signature, 0 );           // RC4 SignatureAlgorithmVersion
        Encdec.enc_uint32le( seqNum, signature, 12 );    // RC4 SeqNum

        HMAC_MD5 hmac = new HMAC_MD5( signingKey );
        // Feeds the little-endian seqNum just written, so the MAC covers the same 4 bytes that end
        // the signature.
        hmac.update( signature, 12, 4 ); // seqnum
        hmac.update( data, off, len );
        System.arraycopy( hmac.digest(), 0, signature, 4, 8 );

        return signature;
    }

    /**
     * Turns the buffer into a 16-byte signature followed by the payload, sealed when doSealing.
     * The payload is moved up by 16 bytes within the same array and the signature is written at
     * index 0.
     */
    void wrap( ByteBuffer outgoing ) throws SecurityProviderException {
        byte[] buf = outgoing.getBuffer();
        int off = outgoing.getStart(), len = outgoing.getLength();
        try {
            byte[] signature = new byte[16];

            if( doNTLMv1 ) {
                // The CRC32 is taken over the plaintext before any sealing.
                CRC32 crc32 = new CRC32();
                crc32.update( buf, off, len );
                if( doSealing )
                    rc4.update( buf, off, len, buf, off );
                // Places the payload, sealed or not, at index 16, leaving bytes 0-15 for the
                // signature.
                outgoing.setIndex( 16 );
                outgoing.encodeBytes( buf, off, len );
                outgoing.setIndex( 0 );
                // Bytes 4-15 (zero, CRC32, seqNum) are RC4-encrypted right after the payload,
                // continuing the same keystream. Bytes 0-7 are then overwritten with version 1 and
                // a fixed value, so only the encrypted CRC32 and seqNum in bytes 8-15 carry
                // information.
                Encdec.enc_uint32le( 0, signature, 0 );
                Encdec.enc_uint32le( 0, signature, 4 );
                Encdec.enc_uint32le( (int)crc32.getValue(), signature, 8 );
                Encdec.enc_uint32le( seqNum, signature, 12 );
                rc4.update( signature, 4, 12, signature, 4 );
                Encdec.enc_uint32le( 1, signature, 0 );
                Encdec.enc_uint32le( 720912, signature, 4 );
            } else {
                // The HMAC is taken over plaintext, before the sealing below.
                signature = computeSignature( buf, off, len );
                if( doSealing )
                    rc4.update( buf, off, len, buf, off );
                outgoing.setIndex( 16 );
                outgoing.encodeBytes( buf, off, len );
                outgoing.setIndex( 0 );
                // With key exchange, only the 8 HMAC bytes are RC4-encrypted, continuing the
                // keystream after the payload. Without it they are sent as computed.
                if( doKeyExch )
                    rc4.update( signature, 4, 8, signature, 4 ); // hmac[0..8]
            }
    
            // Writes the signature at index 0, ahead of the moved payload, and rewinds the index
            // for the caller.
            outgoing.encodeBytes( signature, 0, signature.length );
            outgoing.setIndex( 0 );
            // Reached only after encoding succeeds.
            seqNum++;
        } catch( GeneralSecurityException gse ) {
            throw new SecurityProviderException( 0, "Failed to compute NTLMSSP_MESSAGE_SIGNATURE", gse );
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "NTLMSSP wrap encoding failure", ee );
        }
    }
    /**
     * Expects the 16-byte signature at the buffer start and the payload after it. Decrypts the
     * payload in place, then recomputes the expected signature, moving the RC4 stream in the same
     * order as wrap: payload first, then signature bytes. The sequence number advances only if the
     * check passes.
     */
    void unwrap( ByteBuffer incoming ) throws SecurityProviderException {
        byte[] buf = incoming.getBuffer();
        int off = incoming.getStart() + 16, len = incoming.getLength() - 16;
        try {
            byte[] signature = new byte[16];
            incoming.decodeBytes( signature, 0, 16 );
            if( doSealing )
                rc4.update( buf, off, len, buf, off );

            // NTLMv1: rebuilds zero, CRC32 and seqNum, encrypts them, and compares encrypted bytes
            // 4-11 with received bytes 8-15, so the received version and fixed fields in bytes 0-7
            // are not checked.
            if( doNTLMv1 ) {
                byte[] computed = new byte[12];
                Encdec.enc_uint32le( 0, computed, 0 );
                CRC32 crc32 = new CRC32();
                crc32.update( buf, off, len );
                Encdec.enc_uint32le( (int)crc32.getValue(), computed, 4 );
                Encdec.enc_uint32le( seqNum, computed, 8 );
                // All 12 bytes are encrypted, unused leading zeros included, so the keystream
                // moves by the same 12 bytes the sender used on its signature bytes 4-15.
                rc4.update( computed, 0, 12, computed, 0 );
                for( int bi = 0; bi < 8; bi++ ) {
                    if( signature[8+bi] != computed[4+bi] )
                        throw new SecurityProviderException( 0, "Failed to validate NTLMSSP_MESSAGE_SIGNATURE" );
                }
            } else {
                // The HMAC is recomputed over the decrypted payload and, with key exchange, its 8
                // bytes are encrypted. All 16 bytes, version and seqNum included, must then match.
                byte[] computed = computeSignature( buf, off, len );
                if( doKeyExch )
                    rc4.update( computed, 4, 8, computed, 4 );
                if( !Arrays.equals( signature, computed ))
                    throw new SecurityProviderException( 0, "Failed to validate NTLMSSP_MESSAGE_SIGNATURE" );
            }
            // The signature is dropped: the buffer then holds the payload alone.
            incoming.setStart();
            incoming.shift( 0, false );
            // Incremented only for a verified message.
            seqNum++;
        } catch( GeneralSecurityException gse ) {
            throw new SecurityProviderException( 0, "Failed to compute expected NTLMSSP_MESSAGE_SIGNATURE", gse );
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "NTLMSSP unwrap decoding failure", ee );
        }
    }
}
