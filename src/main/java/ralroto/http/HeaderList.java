package ralroto.http;

import java.io.IOException;
import java.util.ArrayList;

import ralroto.util.RFC822;

/**
 * The headers of an HTTP response in the order received, each a { key, value } pair of ASCII
 * byte arrays as RFC822.parseHeader returns it.
 */
class HeaderList extends ArrayList
{

    static byte [] toAsciiBytes( String str )
    {
        try
        {
            return str.getBytes( "US-ASCII" );
        }
        catch ( java.io.UnsupportedEncodingException uee )
        {
            throw new IllegalStateException( uee );
        }
    }


    static String toAsciiString( byte [] buf, int off, int len )
    {
        try
        {
            return new String( buf, off, len, "US-ASCII" );
        }
        catch ( java.io.UnsupportedEncodingException uee )
        {
            throw new IllegalStateException( uee );
        }
    }


    /**
     * Parses one "Key: value" header line into the list
     */

    void addHeader( String line ) throws IOException
    {
        add( RFC822.parseHeader( line ));
    }


    String getKey( int i )
    {
        byte [] key = ((byte [][]) get( i ))[0];
        return toAsciiString( key, 0, key.length );
    }


    String getValue( int i )
    {
        byte [] val = ((byte [][]) get( i ))[1];
        return toAsciiString( val, 0, val.length );
    }


    /**
     * The value of the last header named key (case-insensitive), or null
     */

    String getValue( String key )
    {
        for ( int i = size() - 1; i >= 0; i-- )
        {
            if ( getKey( i ).equalsIgnoreCase( key )) return getValue( i );
        }
        return null;
    }

}
