/*
 * Computes the 16-byte MD4 digest of a byte stream. update buffers input into 64-byte blocks, runs
 * the compression step trans on each full block and keeps a 64-bit bit count; digest appends
 * padding and length through update, so the last block is compressed the same way, then writes the
 * chaining words and resets. All of this is shared instance state, so one instance handles one
 * message at a time.
 */
package ralroto.ntlm;

import java.util.Arrays;

/**
 * MD4 Message Digest Algorithm (RFC 1320).
 */

class MD4 {

    /**
     * Message length in bits as two 32-bit words, low word first.
     */
    private int[] sz = new int[ 2 ];
    /**
     * The four chaining words, changed in place by every trans and written out as the digest.
     */
    private int[] state = new int[ 4 ];
    /**
     * Bytes of the current partial block; the count in sz tells how many are filled.
     */
    private byte[] save = new byte[ 64 ];
    /**
     * The current block as 16 little-endian words, filled by trans and read by the round
     * functions.
     */
    private int[] X = new int[ 16 ];

    MD4() {
        reset();
    }

    private void reset() {
        this.sz[0] = 0;
        this.sz[1] = 0;
        // Fixed starting chaining values; the constructor and digest both return here so each
        // message starts from the same state.
        this.state[0] = 0x67452301;
        this.state[1] = 0xefcdab89;
        this.state[2] = 0x98badcfe;
        this.state[3] = 0x10325476;
    }

    /**
     * Round one step: takes bits of c where b is set and of d elsewhere, adds block word k, and
     * rotates left by s.
     */
    private int FF( int a, int b, int c, int d, int k, int s ) {
        int t = a + ( ( b & c ) | ( ~b & d ) ) + this.X[ k ];
        return ( ( t << s ) | ( t >>> ( 32 - s ) ) );
    }

    /**
     * Round two step: bitwise majority of b, c and d plus a fixed constant before the rotation.
     */
    private int GG( int a, int b, int c, int d, int k, int s ) {
        int t = a + ( ( b & ( c | d ) ) | ( c & d ) ) + this.X[ k ] + 0x5A827999;
        return ( ( t << s ) | ( t >>> ( 32 - s ) ) );
    }

    /**
     * Round three step: parity of b, c and d plus another fixed constant.
     */
    private int HH( int a, int b, int c, int d, int k, int s ) {
        int t = a + ( b ^ c ^ d ) + this.X[ k ] + 0x6ED9EBA1;
        return ( ( t << s ) | ( t >>> ( 32 - s ) ) );
    }

    private void trans() {
        int si = 0;
        for( int i = 0; i < 16; i++ ) {
            // Builds word i from save[4i..4i+3] with the first byte lowest, e.g. bytes 01 02 03 04
            // give 0x04030201.
            this.X[i] =
               (      ( this.save[ si ]     & 0xff )
                    | ( ( this.save[ si + 1 ] & 0xff ) << 8  )
                    | ( ( this.save[ si + 2 ] & 0xff ) << 16 )
                    | ( ( this.save[ si + 3 ] & 0xff ) << 24 ));
            si += 4;
        }

        // Values from before this block, added back at the end so each block adds to the running
        // state instead of replacing it.
        int AA = state[ 0 ];
        int BB = state[ 1 ];
        int CC = state[ 2 ];
        int DD = state[ 3 ];

        // Each step writes one state word that the next step reads, with roles rotating a, d, c, b,
        // so reordering these lines changes the digest; round one takes words 0 to 15 in order.
        this.state[0] = FF( this.state[0], this.state[1], this.state[2], this.state[3], 0, 3 );
        this.state[3] = FF( this.state[3], this.state[0], this.state[1], this.state[2], 1, 7 );
        this.state[2] = FF( this.state[2], this.state[3], this.state[0], this.state[1], 2, 11 );
        this.state[1] = FF( this.state[1], this.state[2], this.state[3], this.state[0], 3, 19 );
        this.state[0] = FF( this.state[0], this.state[1], this.state[2], this.state[3], 4, 3 );
        this.state[3] = FF( this.state[3], this.state[0], this.state[1], this.state[2], 5, 7 );
        this.state[2] = FF( this.state[2], this.state[3], this.state[0], this.state[1], 6, 11 );
        this.state[1] = FF( this.state[1], this.state[2], this.state[3], this.state[0], 7, 19 );
        this.state[0] = FF( this.state[0], this.state[1], this.state[2], this.state[3], 8, 3 );
        this.state[3] = FF( this.state[3], this.state[0], this.state[1], this.state[2], 9, 7 );
        this.state[2] = FF( this.state[2], this.state[3], this.state[0], this.state[1], 10, 11 );
        this.state[1] = FF( this.state[1], this.state[2], this.state[3], this.state[0], 11, 19 );
        this.state[0] = FF( this.state[0], this.state[1], this.state[2], this.state[3], 12, 3 );
        this.state[3] = FF( this.state[3], this.state[0], this.state[1], this.state[2], 13, 7 );
        this.state[2] = FF( this.state[2], this.state[3], this.state[0], this.state[1], 14, 11 );
        this.state[1] = FF( this.state[1], this.state[2], this.state[3], this.state[0], 15, 19 );
        
        // Round two walks the words by column: 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
        this.state[0] = GG( this.state[0], this.state[1], this.state[2], this.state[3], 0, 3 );
        this.state[3] = GG( this.state[3], this.state[0], this.state[1], this.state[2], 4, 5 );
        this.state[2] = GG( this.state[2], this.state[3], this.state[0], this.state[1], 8, 9 );
        this.state[1] = GG( this.state[1], this.state[2], this.state[3], this.state[0], 12, 13 );
        this.state[0] = GG( this.state[0], this.state[1], this.state[2], this.state[3], 1, 3 );
        this.state[3] = GG( this.state[3], this.state[0], this.state[1], this.state[2], 5, 5 );
        this.state[2] = GG( this.state[2], this.state[3], this.state[0], this.state[1], 9, 9 );
        this.state[1] = GG( this.state[1], this.state[2], this.state[3], this.state[0], 13, 13 );
        this.state[0] = GG( this.state[0], this.state[1], this.state[2], this.state[3], 2, 3 );
        this.state[3] = GG( this.state[3], this.state[0], this.state[1], this.state[2], 6, 5 );
        this.state[2] = GG( this.state[2], this.state[3], this.state[0], this.state[1], 10, 9 );
        this.state[1] = GG( this.state[1], this.state[2], this.state[3], this.state[0], 14, 13 );
        this.state[0] = GG( this.state[0], this.state[1], this.state[2], this.state[3], 3, 3 );
        this.state[3] = GG( this.state[3], this.state[0], this.state[1], this.state[2], 7, 5 );
        this.state[2] = GG( this.state[2], this.state[3], this.state[0], this.state[1], 11, 9 );
        this.state[1] = GG( this.state[1], this.state[2], this.state[3], this.state[0], 15, 13 );
        
        // Round three visits the words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11,
        // 7, 15.
        this.state[0] = HH( this.state[0], this.state[1], this.state[2], this.state[3], 0, 3 );
        this.state[3] = HH( this.state[3], this.state[0], this.state[1], this.state[2], 8, 9 );
        this.state[2] = HH( this.state[2], this.state[3], this.state[0], this.state[1], 4, 11 );
        this.state[1] = HH( this.state[1], this.state[2], this.state[3], this.state[0], 12, 15 );
        this.state[0] = HH( this.state[0], this.state[1], this.state[2], this.state[3], 2, 3 );
        this.state[3] = HH( this.state[3], this.state[0], this.state[1], this.state[2], 10, 9 );
        this.state[2] = HH( this.state[2], this.state[3], this.state[0], this.state[1], 6, 11 );
        this.state[1] = HH( this.state[1], this.state[2], this.state[3], this.state[0], 14, 15 );
        this.state[0] = HH( this.state[0], this.state[1], this.state[2], this.state[3], 1, 3 );
        this.state[3] = HH( this.state[3], this.state[0], this.state[1], this.state[2], 9, 9 );
        this.state[2] = HH( this.state[2], this.state[3], this.state[0], this.state[1], 5, 11 );
        this.state[1] = HH( this.state[1], this.state[2], this.state[3], this.state[0], 13, 15 );
        this.state[0] = HH( this.state[0], this.state[1], this.state[2], this.state[3], 3, 3 );
        this.state[3] = HH( this.state[3], this.state[0], this.state[1], this.state[2], 11, 9 );
        this.state[2] = HH( this.state[2], this.state[3], this.state[0], this.state[1], 7, 11 );
        this.state[1] = HH( this.state[1], this.state[2], this.state[3], this.state[0], 15, 15 );

        this.state[0] += AA;
        this.state[1] += BB;
        this.state[2] += CC;
        this.state[3] += DD;
    }

    void update( byte[] input, int ioff, int ilen ) {
        int pi = ioff;
        int old_sz = this.sz[ 0 ];
        // The low word grows by ilen*8; a new value below the old one counts as a wrap and adds
        // one to sz[1].
        this.sz[0] += ilen * 8;
        if( this.sz[0] < old_sz ) {
            this.sz[1]++;
        }
        // Buffered bytes follow from the old count; e.g. after 80 bits 10 bytes wait in save, so
        // 60 new bytes copy 54 to fill the block, run trans, then leave 6 at offset 0.
        int offset = (old_sz / 8) % 64;
        while( ilen > 0 ) {
            int l = Math.min( ilen, 64 - offset );
            System.arraycopy( input, pi, this.save, offset, l );
            offset += l;
            pi += l;
            ilen -= l;
            if( offset == 64 ) {
                trans();
                offset = 0;
            }
        }
    }

    void update( byte[] input ) {
        update( input, 0, input.length );
    }

    int digest( byte[] output, int ooff, int olen ) {
        byte[] zeros = new byte[ 72 ];

        /*
         * Save number of bits
         * Pad out to 56 mod 64.
         */
        int offset = ( this.sz[ 0 ] / 8 ) % 64;
        // Padding length that makes message, 0x80 byte, zeros and 8 length bytes end on a 64-byte
        // boundary: offset 0 gives 56, offset 55 gives 1, offset 56 gives 64 and a second block,
        // which is why zeros holds 72 bytes.
        final int dstart = ( 120 - offset - 1 ) % 64 + 1;
        Arrays.fill( zeros, (byte) 0);
        zeros[0] = (byte) 0x80;

        // The bit count is copied little-endian before update runs, because update then adds the
        // padding's own bytes to sz.
        zeros[ dstart + 0 ] = (byte) ((this.sz[0] >> 0 ) & 0xff );
        zeros[ dstart + 1 ] = (byte) ((this.sz[0] >> 8 ) & 0xff );
        zeros[ dstart + 2 ] = (byte) ((this.sz[0] >> 16) & 0xff );
        zeros[ dstart + 3 ] = (byte) ((this.sz[0] >> 24) & 0xff );
        zeros[ dstart + 4 ] = (byte) ((this.sz[1] >> 0 ) & 0xff );
        zeros[ dstart + 5 ] = (byte) ((this.sz[1] >> 8 ) & 0xff );
        zeros[ dstart + 6 ] = (byte) ((this.sz[1] >> 16) & 0xff );
        zeros[ dstart + 7 ] = (byte) ((this.sz[1] >> 24) & 0xff );
        // Offset plus dstart plus 8 is a multiple of 64, so this call ends by compressing the
        // final block and leaves nothing buffered.
        update( zeros, 0, dstart + 8 );

        /*
         * The following assumes 32 bit ints
         */

        for( int i = 0; i < 4; i++ ) {
            // Each chaining word goes out low byte first; output needs 16 bytes from ooff and olen
            // is not consulted.
            output[ ooff + 4 * i + 0 ] = (byte) ((this.state[i] >> 0 ) & 0xff );
            output[ ooff + 4 * i + 1 ] = (byte) ((this.state[i] >> 8 ) & 0xff );
            output[ ooff + 4 * i + 2 ] = (byte) ((this.state[i] >> 16) & 0xff );
            output[ ooff + 4 * i + 3 ] = (byte) ((this.state[i] >> 24) & 0xff );
        }

        reset();
        return 0;
    }

    byte[] digest() {
        byte[] ret = new byte[ 16 ];
        digest( ret, 0, 16 );
        return ret;
    }

}
