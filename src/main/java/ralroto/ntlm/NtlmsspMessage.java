/*
 * Shared base of the NTLMSSP message classes: it holds the negotiate flags, the decoded version
 * and the AV pair fields, and supplies the field codecs the subclasses call. A variable-length
 * field is written as a length, allocated length and offset triple in the fixed header, while its
 * bytes go to a separate payload cursor; decodeBuffer reverses this by seeking the payload cursor
 * to each offset. Strings travel as UTF-16LE. AV pairs are encoded from the fields in a fixed
 * order ending with AV_EOL, and decoded one per call into the matching field.
 */
package ralroto.ntlm;

import java.io.UnsupportedEncodingException;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityProviderException;
import ralroto.util.Hexdump;

abstract class NtlmsspMessage implements NtlmConstants {

	static final String EMPTY_STR = "";

	/**
	 * Each id equals its index in AV_PAIR_IDENTS.
	 */
	static final int AV_EOL               = 0x0000,
	                 AV_NB_COMPUTER_NAME  = 0x0001,
	                 AV_NB_DOMAIN_NAME    = 0x0002,
	                 AV_DNS_COMPUTER_NAME = 0x0003,
	                 AV_DNS_DOMAIN_NAME   = 0x0004,
	                 AV_DNS_TREE_NAME     = 0x0005,
	                 AV_FLAGS             = 0x0006,
	                 AV_TIMESTAMP         = 0x0007,
	                 AV_SINGLE_HOST       = 0x0008,
	                 AV_TARGET_NAME       = 0x0009,
	                 AV_CHANNEL_BINDINGS  = 0x000a;

	static final String[] AV_PAIR_IDENTS = { "AV_EOL",
											 "AV_NB_COMPUTER_NAME",
											 "AV_NB_DOMAIN_NAME",
											 "AV_DNS_COMPUTER_NAME",
											 "AV_DNS_DOMAIN_NAME",
											 "AV_DNS_TREE_NAME",
                                             "AV_FLAGS",
                                             "AV_TIMESTAMP",
                                             "AV_SINGLE_HOST",
                                             "AV_TARGET_NAME",
                                             "AV_CHANNEL_BINDINGS" };

	/**
	 * Indexed by bit position from bit 0, 32 entries; null marks unnamed bits, which
	 * ntlmsspFlagsToString skips.
	 */
	static final String[] NTLMSSP_FLAGS_IDENTS = { "NTLMSSP_NEGOTIATE_UNICODE",
                                                   "NTLMSSP_NEGOTIATE_OEM",
                                                   "NTLMSSP_REQUEST_TARGET",
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_SIGN",
                                                   "NTLMSSP_NEGOTIATE_SEAL",
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_LM_KEY",
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_NTLM",
                                                   null,
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED",
                                                   "NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED",
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_ALWAYS_SIGN",
                                                   "NTLMSSP_TARGET_TYPE_DOMAIN",
                                                   "NTLMSSP_TARGET_TYPE_SERVER",
                                                   "NTLMSSP_TARGET_TYPE_SHARE",
                                                   "NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY",
                                                   null,
                                                   null,
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_TARGET_INFO",
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_VERSION",
                                                   null,
                                                   null,
                                                   null,
                                                   "NTLMSSP_NEGOTIATE_128",
                                                   "NTLMSSP_NEGOTIATE_KEY_EXCH",
                                                   "NTLMSSP_NEGOTIATE_56" };

    /**
     * A non-null sflags replaces flags: an optional 0x prefix is dropped and the rest is parsed as
     * hex. Named bits are then listed from bit 31 down, one per line, marked Y when set, and the
     * last newline is trimmed. Example: "0x3" gives flags 3 and Y beside NTLMSSP_NEGOTIATE_OEM and
     * NTLMSSP_NEGOTIATE_UNICODE. Non-hex text throws NumberFormatException.
     */
    static String ntlmsspFlagsToString( int flags, String sflags ) {
    	String ret = EMPTY_STR;
    	if( sflags != null ) {
    		if( sflags.startsWith( "0x" ))
    			sflags = sflags.substring( 2 );
    		// Parsing as long and masking to 32 bits lets high-bit values fit the signed int;
    		// "ffffffff" becomes -1.
    		flags = (int)(Long.parseLong( sflags, 16 ) & 0xFFFFFFFFL);
    	}
    	for( int bi = 31; bi >= 0; bi-- ) {
    		if( NTLMSSP_FLAGS_IDENTS[bi] == null )
    			continue;
    		int f = 1 << bi;
    		String set = (flags & f) != 0 ? "Y" : " ";
    		ret += ( "    " + set + " " + NTLMSSP_FLAGS_IDENTS[bi] ) + "\n";
    		if( bi == 0 )
    			break;
    	}
    	return String.format( "NTLMSSP flags: 0x%08x%n", flags ) + 
    				ret.substring( 0, ret.length() - 1 );
    }

    int negotiateFlags = 0;
    String version = null;
    String avNbDomainName = null,
           avNbComputerName = null,
           avDnsDomainName = null,
           avDnsComputerName = null,
           avDnsTreeName = null;
    /**
     * Zero means absent for both avTimestamp and avFlags, since encodeAvPairs writes them only
     * when positive.
     */
    long avTimestamp = 0L;
    int avFlags = 0;
    byte[] avChannelBindings = null;
    String avTargetName = null;

    /**
     * Shows avFlags, avTargetName, the channel bindings as hex or "null", and the flag breakdown.
     */
    @Override
    public String toString() {
    	return String.format(
    				"NtlmsspMessage: avFlags=0x%08x avTargetName=%s " +
                    "avChannelBindings=%s%n" +
                    "%s%n",
                    avFlags, avTargetName, avChannelBindings == null ? "null" :
                        Hexdump.toHexString( avChannelBindings, 0, avChannelBindings.length * 2 ),
                    ntlmsspFlagsToString( negotiateFlags, null ));
    }

    /**
     * Writes a 16-bit id, a 16-bit byte length and the value. AV_EOL gets length 0 and ignores
     * value. AV_CHANNEL_BINDINGS takes a byte array as is. AV_FLAGS and AV_TIMESTAMP throw, so
     * encodeAvPairs writes those inline. Any other id casts value to String.
     */
    void encodeAvPair( ByteBuffer dst, int avId, Object value ) throws EncodingException {
        dst.encodeUint16le( avId );
        byte[] buf;
        switch( avId ) {
            case AV_EOL:
                dst.encodeUint16le( 0 );
                break;
            case AV_FLAGS:
            case AV_TIMESTAMP:
                throw new EncodingException( "Not implemented" );
            case AV_CHANNEL_BINDINGS:
                buf = (byte[])value;
                dst.encodeUint16le( buf.length );
                dst.encodeBytes( buf, 0, buf.length );
                break;
            default:
                try {
                    // UTF-16LE is a charset every Java platform must support, so the catch is not
                    // reached.
                    buf = ((String)value).getBytes( "UTF-16LE" );
                    dst.encodeUint16le( buf.length );
                    dst.encodeBytes( buf, 0, buf.length );
                } catch( UnsupportedEncodingException uee ) {
                    // NOP
                }
        }
    }
    /**
     * Appends the AV list to payload: the two NetBIOS and two DNS names unconditionally, so those
     * four fields must be set. The tree name, timestamp, flags, channel bindings and target name
     * follow only when present, then AV_EOL. With a non-null dst, the list's length twice and its
     * starting payload offset are written there. Example: a list over payload bytes 56 to 119
     * gives length 64 and offset 56.
     */
    void encodeAvPairs( ByteBuffer dst, ByteBuffer payload )
					throws EncodingException, SecurityProviderException  {
		int off = payload.getIndex();
        encodeAvPair( payload, AV_NB_DOMAIN_NAME, avNbDomainName );
        encodeAvPair( payload, AV_NB_COMPUTER_NAME, avNbComputerName );
        encodeAvPair( payload, AV_DNS_DOMAIN_NAME, avDnsDomainName );
        encodeAvPair( payload, AV_DNS_COMPUTER_NAME, avDnsComputerName );
        if( avDnsTreeName != null ) 
            encodeAvPair( payload, AV_DNS_TREE_NAME, avDnsTreeName );
		if( avTimestamp > 0L ) {
			payload.encodeUint16le( AV_TIMESTAMP );
			payload.encodeUint16le( 8 );
			payload.encodeUint64le( avTimestamp );
		}
		if( avFlags > 0 ) {
			payload.encodeUint16le( AV_FLAGS );
            payload.encodeUint16le( 4 );
            payload.encodeUint32le( avFlags );
		}
		if( avChannelBindings != null )
			encodeAvPair( payload, AV_CHANNEL_BINDINGS, avChannelBindings );
		if( avTargetName != null )
			encodeAvPair( payload, AV_TARGET_NAME, avTargetName );
		// The terminating pair: id 0, length 0.
		payload.encodeUint16le( AV_EOL );
		payload.encodeUint16le( 0 );
		if( dst != null ) {
			int len = payload.getIndex() - off;
			dst.encodeUint16le( len );
			dst.encodeUint16le( len );
			dst.encodeUint32le( off );
		}
    }

    /**
     * Reads one pair at src's cursor, stores its value in the matching field and returns its id,
     * so AV_EOL returns 0 and ends the callers' loops; an unknown id throws.
     */
    int decodeAvPair( ByteBuffer src ) throws EncodingException, SecurityProviderException {
        int avId  = src.decodeUint16le(),
            avLen = src.decodeUint16le();
        switch( avId ) {
            case AV_EOL:
                return avId;
            case AV_NB_COMPUTER_NAME:
            case AV_NB_DOMAIN_NAME:
            case AV_DNS_COMPUTER_NAME:
            case AV_DNS_DOMAIN_NAME:
            case AV_DNS_TREE_NAME:
            case AV_TARGET_NAME:
                String value = null;
                // A length beyond the bytes left in the backing array is rejected before the
                // string is built.
                if( avLen < 0 || avLen > src.getBuffer().length - src.getIndex() )
                    throw new EncodingException( "Invalid NTLMSSP AvPair length: " + avLen );
                try {
                    value = new String( src.getBuffer(), src.getIndex(), avLen, "UTF-16LE" );
                    src.advance( avLen );
                } catch( UnsupportedEncodingException uee ) {
                    // NOP
                }
                switch( avId ) {
                    case AV_NB_COMPUTER_NAME:
                    case AV_NB_DOMAIN_NAME:
                    case AV_DNS_COMPUTER_NAME:
                    case AV_DNS_DOMAIN_NAME:
                    case AV_DNS_TREE_NAME:
                        // Whatever validate returns replaces the decoded string, and the cast
                        // requires it to be a String.
                        value = (String)NtlmSecurityProvider.validate( value, 10 );
                        break;
                    case AV_TARGET_NAME:
                        value = (String)NtlmSecurityProvider.validate( value, 31 );
                        break;
                }
                if( avId == AV_NB_DOMAIN_NAME )
                    avNbDomainName = value;
                else if( avId == AV_NB_COMPUTER_NAME )
                    avNbComputerName = value;
                else if( avId == AV_DNS_DOMAIN_NAME )
                    avDnsDomainName = value;
                else if( avId == AV_DNS_TREE_NAME )
                    avDnsTreeName = value;
                else if( avId == AV_DNS_COMPUTER_NAME )
                    avDnsComputerName = value;
                else if( avId == AV_TARGET_NAME )
                    avTargetName = value;
                return avId;
            case AV_FLAGS:
                // AV_FLAGS and AV_TIMESTAMP read fixed 4 and 8 bytes whatever avLen says.
                avFlags = src.decodeUint32le();
                return avId;
            case AV_SINGLE_HOST:
                src.advance( avLen );  // NA
                return avId;
            case AV_TIMESTAMP:
                avTimestamp = src.decodeUint64le();
                return avId;
            case AV_CHANNEL_BINDINGS:
                // Only 16-byte bindings are accepted. Sixteen zero bytes leave avChannelBindings
                // unchanged; otherwise a copy is stored. Either way the cursor moves past them.
                if( avLen != 16 )
                    throw new EncodingException( "Unknown channel bindings" );
                byte[] sbuf = src.getBuffer();
                int si = src.getIndex(), slim = si + 16;
                for( ; si < slim && sbuf[si] == 0; si++ )
                    ;
                if( si < slim ) {
                    avChannelBindings = new byte[16];
                    System.arraycopy( sbuf, src.getIndex(), avChannelBindings, 0, 16 );
                }
                src.advance( avLen );
                return avId;
        }
        throw new EncodingException( "Unknown NTLMSSP AvPair: " + avId );
    }

    /**
     * Writes the triple into dst, with the length twice and payload's current index as offset,
     * then appends buf to payload. A null buf gives length 0 at the current index and no payload
     * bytes.
     */
    void encodeBuffer( ByteBuffer dst, ByteBuffer payload, byte[] buf ) throws EncodingException {
        int len = buf == null ? 0 : buf.length;
        dst.encodeUint16le( len );
        dst.encodeUint16le( len );
        dst.encodeUint32le( payload.getIndex() );
        if( buf != null )
            payload.encodeBytes( buf, 0, buf.length );
    }
    /**
     * Reads a triple, ignoring MaxLen, and copies len bytes from payload at the offset. Zero
     * length returns null, which callers treat as absent. A length above 0x7fff, or an offset not
     * below src.getLength(), throws.
     */
    byte[] decodeBuffer( ByteBuffer src, ByteBuffer payload ) throws EncodingException {
        int len = src.decodeUint16le();
        src.decodeUint16le(); // MaxLen
        int off = src.decodeUint32le();

        if( len == 0 ) {
            return null;
        }
        if( len > 0x7fff || len > 0 && off >= src.getLength() )
            throw new EncodingException( "Invalid NTLMSSP buffer size" );
        byte[] ret = new byte[len];
        // Seeking to each offset lets the payload hold fields in any order.
        payload.setIndex( off );
        payload.decodeBytes( ret, 0, len );
        return ret;
    }

    /**
     * Returns the empty string, never null, for an absent field.
     */
    String decodeString( ByteBuffer src, ByteBuffer payload ) throws EncodingException {
        byte[] buf = decodeBuffer( src, payload );
        if( buf != null ) {
            try {
                return new String( buf, "UTF-16LE" );
            } catch( UnsupportedEncodingException uee ) {
                // NOP
            }
        }
        return EMPTY_STR;
    }
    void encodeString( ByteBuffer dst, ByteBuffer payload, String str ) throws EncodingException {
        // A null string is sent as an empty field of length 0.
        if( str == null )
            str = EMPTY_STR;
        try {
            encodeBuffer( dst, payload, str.getBytes( "UTF-16LE" ));
        } catch( UnsupportedEncodingException uee ) {
            // NOP
        }
    }

	/**
	 * Compares SIGNATURE with the backing array from index 0, then advances src by its length.
	 */
	void decodeSignature( ByteBuffer src ) throws EncodingException {
        byte[] buf = src.getBuffer();
		for( int si = 0; si < SIGNATURE.length; si++ ) {
            if( buf[si] != SIGNATURE[si] )
				throw new EncodingException( "Invalid NTLMSSP signature" );
		}
		src.advance( SIGNATURE.length );
	}
    /**
     * Reads the 8-byte version field: major, minor, 16-bit little-endian build, 3 reserved bytes
     * and revision, joined with dots. Example: bytes 06 01 b1 1d 00 00 00 0f give "6.1.7601.15".
     */
    String decodeVersion( ByteBuffer src ) throws EncodingException {
		int productMajorVersion = src.decodeUint8();
		int productMinorVersion = src.decodeUint8();
		int productBuild = src.decodeUint16le();
		src.advance( 3 ); // reserved
		int ntlmRevisionCurrent = src.decodeUint8();
		return productMajorVersion + "." + productMinorVersion + "." +
					productBuild + "." + ntlmRevisionCurrent;
    }
}
