/*
 * Builds a single-use DES cipher in ECB mode without padding from a 7-byte key. The constructor
 * spreads the key bits over eight bytes, sets parity, and initialises a cipher taken from
 * CipherCache; doFinal returns that cipher, so each instance serves one doFinal call.
 */
package ralroto.ntlm;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ralroto.util.CipherCache;

class DES {

    Cipher des;

    DES( int opmode, byte[] key7 ) {
        byte[] key8 = new byte[ 8 ];
        key8[0] = key7[0];
        // Each byte joins the low bits of one input byte with the high bits of the next, leaving
        // bit 0 for parity; e.g. key7[0]=0x01, key7[1]=0x80 gives 0x80|0x40 = 0xC0.
        key8[1] = (byte) (( key7[0] << 7 ) | ( (key7[1] & 0xFF) >>> 1 ));
        key8[2] = (byte) (( key7[1] << 6 ) | ( (key7[2] & 0xFF) >>> 2 ));
        key8[3] = (byte) (( key7[2] << 5 ) | ( (key7[3] & 0xFF) >>> 3 ));
        key8[4] = (byte) (( key7[3] << 4 ) | ( (key7[4] & 0xFF) >>> 4 ));
        key8[5] = (byte) (( key7[4] << 3 ) | ( (key7[5] & 0xFF) >>> 5 ));
        key8[6] = (byte) (( key7[5] << 2 ) | ( (key7[6] & 0xFF) >>> 6 ));
        key8[7] = (byte) (  key7[6] << 1 );
        // set the low bit of each byte for odd parity
        for( int i = 0; i < key8.length; i++ ) {
            key8[i] |= ( ~( 0x6996 >> (( key8[i] ^ ( key8[i] >> 4 )) & 0xf ))) & 1;
        }
        SecretKey sk = new SecretKeySpec( key8, "DES" );
        try {
            this.des = CipherCache.acquireInstance( "DES/ECB/NoPadding" );
            this.des.init( opmode, sk );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    int doFinal( byte[] input, int ioff, int ilen, byte[] output, int ooff ) {
        try {
            return this.des.doFinal( input, ioff, ilen, output, ooff );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        } finally {
            CipherCache.releaseInstance( this.des );
            this.des = null;
        }
    }
}
