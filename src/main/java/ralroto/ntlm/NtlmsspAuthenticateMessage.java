/*
 * Encodes and decodes the third NTLMSSP message, which carries the LM and NT challenge responses,
 * domain, user and workstation names, and the encrypted random session key. Header fields hold
 * length, allocated length and offset triples that point into a payload area. Encoding puts that
 * area at offset 72, or at 88 when a timestamp is set, leaving room for a zeroed 16-byte MIC.
 * Decoding reads the triples in header order, parses AV pairs from a long NT response, and checks
 * the three names through NtlmSecurityProvider.validate.
 */
package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityProviderException;
import ralroto.util.Encdec;

class NtlmsspAuthenticateMessage extends NtlmsspMessage {

    byte[] lmChallengeResponse,
           ntChallengeResponse;
    String domainName,
           userName,
           workstation;
    byte[] encryptedRandomSessionKey;
    /**
     * Offset of the 16 zero MIC bytes, set by encode only when avTimestamp is positive; otherwise
     * it keeps its previous value.
     */
    int micIndex;

    void encode( ByteBuffer dst ) throws EncodingException {
        // ---- NTLMSSP_AUTHENTICATE_MESSAGE ----
        // 000 "NTLMSSP" signature
        // 008 Message Type (0x00000003)
        // 012 LmChallengeResponse (fields)
        // 020 NtChallengeResponse (fields)
        // 028 DomainName (fields)
        // 036 UserName (fields)
        // 044 Workstation (fields)
        // 052 EncryptedRandomSessionKey (fields)
        // 060 NegotiateFlags
        // 064 Version
        // 072 MIC (only with a timestamp, payload then starts at 088)

        ByteBuffer payload = dst.derive( avTimestamp > 0 ? 88 : 72);

        dst.encodeBytes( SIGNATURE, 0, SIGNATURE.length );
        dst.encodeUint32le( NTLMSSP_AUTHENTICATE_MESSAGE );

        // deferred is a second cursor at offset 12 for the two challenge-response triples, while
        // dst skips their 16 bytes and writes the name triples first. Because encodeBuffer appends
        // to payload in call order, the payload holds the names, then the LM and NT responses,
        // then the session key.
        ByteBuffer deferred = dst.derive( dst.getIndex() );
        dst.advance( 16 );

        encodeString( dst, payload, domainName );
        encodeString( dst, payload, userName );
        encodeString( dst, payload, workstation );
        encodeBuffer( deferred, payload, lmChallengeResponse );
        encodeBuffer( deferred, payload, ntChallengeResponse );
        encodeBuffer( dst, payload, encryptedRandomSessionKey );
        dst.encodeUint32le( negotiateFlags );
        dst.encodeBytes( VERSION, 0, VERSION.length );
        // The MIC placeholder is written only when a timestamp is set, matching the 88-byte
        // payload start chosen above.
        if( avTimestamp > 0 ) {
            micIndex = dst.getIndex();
            dst.encodeBytes( Z16, 0, Z16.length );
        }
    }

    void decode( ByteBuffer src ) throws EncodingException, SecurityProviderException {
        byte[] sbuf = src.getBuffer();
        int start = src.getIndex();
        decodeSignature( src );
        if( src.decodeUint32le() != NTLMSSP_AUTHENTICATE_MESSAGE )
            throw new EncodingException( "Not a Type 3 message (NTLMSSP_AUTHENTICATE_MESSAGE)" );

        // Flags are read from their absolute offset, start plus 60, before the cursor reaches
        // them; the advance below then skips them.
        negotiateFlags = Encdec.dec_uint32le( sbuf, start + 60 );
        ByteBuffer payload = src.derive( 0 );
        lmChallengeResponse = decodeBuffer( src, payload );
        ntChallengeResponse = decodeBuffer( src, payload );
        if( lmChallengeResponse == null || ntChallengeResponse == null )
            throw new EncodingException( "Invalid NTLMSSP_AUTHENTICATE_MESSAGE" );

        // An NT response longer than 24 bytes is parsed as the longer form, whose AV pairs start
        // at byte 44 and exclude the last 4 bytes; lengths 25 to 47 are rejected. Example: a
        // 100-byte response gives an AV buffer over bytes 44 to 95.
        if( ntChallengeResponse.length > 24 ) {
            if( ntChallengeResponse.length < 48 )
                throw new EncodingException( "Invalid NTLMSSP_AUTHENTICATE_MESSAGE" );
            ByteBuffer avbuf = new ByteBuffer( ntChallengeResponse, 44, ntChallengeResponse.length - 44 - 4 );
            // Stops at AV_EOL, for which decodeAvPair returns 0; the pairs set inherited fields
            // such as avTimestamp.
            while( decodeAvPair( avbuf ) > 0 )
                ;
        }

        domainName = decodeString( src, payload );
        userName = decodeString( src, payload );
        workstation = decodeString( src, payload );
        encryptedRandomSessionKey = decodeBuffer( src, payload );
        src.advance( 4 ); // Skip NegotiateFlags

        if(( negotiateFlags & NTLMSSP_NEGOTIATE_VERSION ) != 0 )
            decodeVersion( src );

        // A name counts as valid only when validate returns that very object; any other result is
        // put in the error message.
        Object vali;
        vali = NtlmSecurityProvider.validate( domainName, 10 );
        if( vali != domainName )
            throw new EncodingException( "Invalid domainName: " + vali );
        vali = NtlmSecurityProvider.validate( userName, 2 );
        if( vali != userName )
            throw new EncodingException( "Invalid userName: " + vali );
        vali = NtlmSecurityProvider.validate( workstation, 2 );
		if( vali != workstation )
            throw new EncodingException( "Invalid workstation: " + vali );
    }
}
