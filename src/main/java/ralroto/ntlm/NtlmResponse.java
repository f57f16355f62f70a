/*
 * Holds a client's answer to an NTLM challenge and can recompute the expected answer from a
 * plaintext password, so a caller checks a password by building a second response and comparing
 * the two with equals. The recomputing constructor chooses NTLMv1, NTLMv1 with extended session
 * security, or NTLMv2 from the client's NT response length and flags. When signing was negotiated
 * it derives a session key and also stores it in the client's object.
 */
package ralroto.ntlm;

import java.util.Arrays;

import ralroto.util.Encdec;

/**
 * Represents the response to an NTLM authentication challenge.
 */

public class NtlmResponse {

    String domain;
    String username;
    byte[] challenge;
    byte[] sessionNonce;
    byte[] lmResponse;
    byte[] ntResponse;
    /**
     * Set only by the recomputing constructor when NTLMSSP_NEGOTIATE_SIGN is present; otherwise it
     * stays null.
     */
    byte[] sessionKey = null;
    int flags = 0;

    /**
     * Stores the arrays by reference, without copying.
     */
    NtlmResponse( String domain, String username, byte[] challenge, byte[] sessionNonce, byte[] lmResponse, byte[] ntResponse, int flags ) {
        this.domain = domain;
        this.username = username;
        this.challenge = challenge;
        this.sessionNonce = sessionNonce;
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.flags = flags;
    }

    /**
     * Creates an <code>NtlmResponse</code> by recomputing the response a client
     * provided to a challenge using the plaintext password of the account. If
     * signing was negotiated, the session key is also computed and stored in
     * both this response and the client response.
     * 
     * @param clientResponse    The <code>NtlmResponse</code> a client provided.
     * @param domain            The domain name of the account.
     * @param username          The username of the account.
     * @param password          The plaintext password of the account.
     * @param targetInformation The target information (not used).
     */
    
    public NtlmResponse( NtlmResponse clientResponse, String domain, String username,
                         char[] password, byte[] targetInformation ) {
        this.domain = domain;
        this.username = username;
        byte[] responseKeyNT;
        byte[] clientChallenge;
        this.lmResponse = null;
        this.flags = clientResponse.flags;
        // A 24-byte NT response is treated as NTLMv1; any other length is parsed as an NTLMv2
        // structure.
        if( clientResponse.ntResponse.length == 24 ) {
            if( ( this.flags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) == 0 ) {
                this.ntResponse = NtlmSecurityProvider.getNTLMResponse( new String( password ), clientResponse.challenge );
            } else {
                // With extended session security the client challenge travels in the first 8 bytes
                // of the LM response, so an absent or shorter one is rejected.
                if( clientResponse.lmResponse == null || clientResponse.lmResponse.length < 8 ) {
                    throw new IllegalArgumentException( "Invalid LM response length" );
                }
                clientChallenge = new byte[ 8 ];
                System.arraycopy( clientResponse.lmResponse, 0, clientChallenge, 0, 8 );
                responseKeyNT = NtlmSecurityProvider.nTOWFv1( new String( password ) );
                this.ntResponse = NtlmSecurityProvider.getNTLM2Response( responseKeyNT, clientResponse.challenge, clientChallenge );
                if(( this.flags & NtlmConstants.NTLMSSP_NEGOTIATE_SIGN ) != 0 ) {
                    // The session key is HMAC-MD5 over the session nonce, keyed by the MD4 of the
                    // NT hash.
                    MD4 md4 = new MD4();
                    md4.update( responseKeyNT );
                    byte[] userSessionKey = md4.digest();
                    HMAC_MD5 hmac = new HMAC_MD5( userSessionKey );
                    hmac.update( clientResponse.sessionNonce );
                    this.sessionKey = hmac.digest();
                    // Both objects then share one array, so the caller can read the key from the
                    // client's response.
                    clientResponse.sessionKey = this.sessionKey;
                }
            }
        } else {
            // the NTLMv2 response must hold at least the 44 byte header and 4 trailing bytes
            if( clientResponse.ntResponse.length < 44 + 4 ) {
                throw new IllegalArgumentException( "Invalid NTLMv2 response length" );
            }
            responseKeyNT = NtlmSecurityProvider.nTOWFv2( domain, username, new String( password ) );
            clientChallenge = new byte[ 8 ];
            // The client challenge at offset 32 and the little-endian 64-bit timestamp at offset
            // 24 are reused, so the recomputed response is built from the client's own values.
            System.arraycopy( clientResponse.ntResponse, 32, clientChallenge, 0, 8 );
            long nanos1601 = Encdec.dec_uint64le( clientResponse.ntResponse, 24 );
            // target info starts at offset 44 and is followed by 4 trailing bytes
            int len = clientResponse.ntResponse.length - 44 - 4;
            byte[] targetInfo = new byte[ len ];
            System.arraycopy( clientResponse.ntResponse, 44, targetInfo, 0, len );
            this.ntResponse = NtlmSecurityProvider.getNTLMv2Response( responseKeyNT, clientResponse.challenge, clientChallenge, nanos1601, targetInfo );
            if(( this.flags & NtlmConstants.NTLMSSP_NEGOTIATE_SIGN ) != 0 ) {
                // The NTLMv2 session key is HMAC-MD5, keyed by the NTLMv2 hash, over the first 16
                // bytes of the recomputed response.
                HMAC_MD5 hmac = new HMAC_MD5( responseKeyNT );
                hmac.update( this.ntResponse, 0, 16 );
                this.sessionKey = hmac.digest();
                clientResponse.sessionKey = this.sessionKey;
            }
        }
    }

    /**
     * Returns the domain of the username that was provided by the client.
     * 
     * @return  The domain of the account.
     */
    
    public String getDomain() {
        return this.domain;
    }

    /**
     * Returns the username of the account that was provided by the client.
     * 
     * @return  The username of the account.
     */
    
    public String getUsername() {
        return this.username;
    }

    /**
     * Indicates whether or not the specified <code>NtlmResponse</code> matches
     * the contents of this <code>NtlmResponse</code>. Two responses are equal
     * if their NT responses are equal.
     */
    
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof NtlmResponse ) {
            NtlmResponse resp = (NtlmResponse) obj;
            // Only NT responses are compared; domain, username, LM response and flags play no part
            // in equality.
            if( resp.ntResponse.length == this.ntResponse.length &&
                Arrays.equals( resp.ntResponse, this.ntResponse ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the domain and username of the account in <code>domain</code>\<code>username</code>
     * form.
     */
    
    @Override
    public String toString() {
        return this.domain + "\\" + this.username;
    }

}
