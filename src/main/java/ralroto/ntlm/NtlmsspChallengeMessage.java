/*
 * Encodes and decodes the second NTLMSSP message: target name, negotiate flags, an 8-byte server
 * challenge and a TargetInfo block of AV pairs, with variable data in a payload area starting at
 * offset 56. Decoding fills targetName, serverChallenge and the inherited AV fields, and records
 * the version only when the flags announce one.
 */
package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityProviderException;
import ralroto.util.Encdec;

class NtlmsspChallengeMessage extends NtlmsspMessage {

    String targetName;
    byte[] serverChallenge;
    byte[] targetInfo;

    void encode( ByteBuffer dst ) throws EncodingException, SecurityProviderException {
        // ---- NTLMSSP_CHALLENGE_MESSAGE ----
        // 000 "NTLMSSP" signature
        // 008 Message Type (0x00000002)
        // 012 TargetName (fields)
        // 020 NegotiateFlags
        // 024 ServerChallenge
        // 032 Reserved (0x0000000000000000)
        // 040 TargetInfo Length
        // 042 TargetInfo Allocated Space
        // 044 TargetInfo Buffer Offset
        // 048 Version
        // 056 Payload (TargetName, AV_PAIRs)

        ByteBuffer payload = dst.derive( 56 );

        dst.encodeBytes( SIGNATURE, 0, SIGNATURE.length );
        dst.encodeUint32le( NTLMSSP_CHALLENGE_MESSAGE );
        encodeString( dst, payload, targetName );
        dst.encodeUint32le( negotiateFlags );
        // Exactly 8 bytes are copied, so serverChallenge needs at least 8; any further bytes are
        // not sent.
        dst.encodeBytes( serverChallenge, 0, 8 );
        dst.encodeBytes( Z8, 0, Z8.length );

        // Writes the AV pairs into payload and their length, allocation and offset triple at dst's
        // cursor, offset 40.
        encodeAvPairs( dst, payload );
        dst.encodeBytes( VERSION, 0, VERSION.length );
    }

    void decode( ByteBuffer src ) throws EncodingException, SecurityProviderException {
        decodeSignature( src );
        if( src.decodeUint32le() != NTLMSSP_CHALLENGE_MESSAGE )
            throw new EncodingException( "Not a Type 2 message (NTLMSSP_CHALLENGE_MESSAGE)" );

        // After the type field the index is 12, so this reads the flags at offset 20, ahead of the
        // cursor.
        negotiateFlags = Encdec.dec_uint32le( src.getBuffer(), src.getIndex() - 12 + 20 );

        ByteBuffer payload = src.derive( 0 );
        targetName = decodeString( src, payload );
        src.advance( 4 ); // Skip NegotiateFlags

        serverChallenge = new byte[8];
        src.decodeBytes( serverChallenge, 0, 8 );
        src.advance( 8 ); // Skip 8 bytes of zero padding

        targetInfo = decodeBuffer( src, payload );

        // decodeBuffer returns null for a zero length, so a message without TargetInfo is
        // rejected.
        if( targetInfo == null )
            throw new EncodingException( "Invalid NTLMSSP_CHALLENGE_MESSAGE" );
        ByteBuffer avbuf = new ByteBuffer( targetInfo, 0, targetInfo.length );
        while( decodeAvPair( avbuf ) > 0 )
            ; // ok

        if(( negotiateFlags & NTLMSSP_NEGOTIATE_VERSION ) != 0 )
            version = decodeVersion( src );
    }
}
