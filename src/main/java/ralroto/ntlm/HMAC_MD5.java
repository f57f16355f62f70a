/*
 * Computes HMAC-MD5 over bytes fed in any number of update calls. The constructor derives the
 * inner and outer pads from the key and primes the digest with the inner pad, so update feeds the
 * inner hash directly. digest finishes the inner and then the outer hash and re-primes, so one
 * instance can produce successive MACs under the same key.
 */
package ralroto.ntlm;

import java.security.MessageDigest;

/**
 * HMAC-MD5 implementation.
 */

public class HMAC_MD5 {
    private byte[] ipad = new byte[ 64 ];
    private byte[] opad = new byte[ 64 ];
    private MessageDigest md5;

    /**
     * Initializes HMAC with the specified key.
     */

    public HMAC_MD5( byte[] key ) {
        // Key positions past the key's length count as zero bytes, so they hold the bare 0x36 and
        // 0x5c pad values.
        for( int i = 0; i < 64; i++ ) {
            if( i < key.length ) {
                this.ipad[i] = (byte) ( key[i] ^ 0x36 );
                this.opad[i] = (byte) ( key[i] ^ 0x5c );
            } else {
                this.ipad[i] = 0x36;
                this.opad[i] = 0x5c;
            }
        }
        try {
            this.md5 = MessageDigest.getInstance( "MD5" );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
        this.md5.update( this.ipad );
    }

    private void reset() {
        this.md5.reset();
        this.md5.update( this.ipad );
    }

    /**
     * Updates the HMAC with the specified bytes.
     *
     * @param input  The input.
     * @param ioff   The offset in input to read from.
     * @param ilen   The number of bytes to read.
     */

    public void update( byte[] input, int ioff, int ilen ) {
        this.md5.update( input, ioff, ilen );
    }

    /**
     * Update the HMAC with the contents provided.
     *
     * @param  input  The input.
     */

    public void update( byte[] input ) {
        this.md5.update( input );
    }

    /**
     * Finishes the HMAC and writes the output to the specified buffer.
     *
     * @param  output  The output array.
     * @param  ooff    The offset in output to write to.
     * @param  olen    The size of the output buffer.
     * @return         16
     */

    public int digest( byte[] output, int ooff, int olen ) {
        try {
            // MessageDigest.digest resets the digest after writing the inner hash to output, so
            // the next updates start the outer hash over opad plus those 16 bytes, and its result
            // overwrites them; olen is not consulted and output needs 16 bytes from ooff.
            this.md5.digest( output, ooff, 16 );
            this.md5.update( this.opad );
            this.md5.update( output, ooff, 16 );
            this.md5.digest( output, ooff, 16 );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
        reset();
        return 16;
    }

    /**
     * Finishes the HMAC and returns a new byte array with the result. This is a convenience
     * method for {@link #digest(byte[],int,int)}.
     *
     * @return The output.
     */

    public byte[] digest() {
        byte[] ret = new byte[ 16 ];
        digest( ret, 0, 16 );
        return ret;
    }

}
