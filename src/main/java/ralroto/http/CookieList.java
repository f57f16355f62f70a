/*
 * Keeps the cookies parsed from Set-Cookie header values and builds Cookie request headers from
 * them. addAll tokenizes one header into name/value pairs with a small state machine and appends
 * each pair as a Cookie. All cookies from one header share a single Attrs object. getCookieHeader
 * picks the cookies whose canonical path equals a prefix of the request path. pathcanon normalizes
 * paths on both sides, so stored and looked-up paths compare as equal strings.
 */
package ralroto.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An ArrayList of Cookie objects
 *
 */

class CookieList extends ArrayList
{

    /**
     * Attribute names that addAll stores as ordinary entries; passing this to getCookieHeader
     * keeps them out of the request header.
     */
    static String [] EXCLUDES_REQUEST = new String [] { "Comment",  "CommentURL",  "Discard",  "Domain",  "Expires",  "Max-Age",  "Path",  "Port",  "Secure", "HttpOnly", "Version" };


    // Internal Classes

    /**
     * Cookie
     */

    static class Cookie
    {
    
        /**
         * One Attrs instance is shared by every pair from the same header, so a Path or Domain
         * pair parsed later changes what earlier pairs from that header see; the default path "/"
         * matches pathcanon of a missing path.
         */
        static class Attrs
        {
            String domain;
            String path = "/";
            Date expires;
            boolean secure;
            boolean httpOnly;
            public String toString()
            {
                return "domain=" + domain + ",path=" + path + ",expires=" + expires + ",secure=" + secure + ",httpOnly=" + httpOnly;
            }
        }
        Attrs attrs;
        String name;
        String value;

        Cookie( Attrs attrs, String name, String value )
        {
            this.attrs = attrs;
            this.name = name;
            this.value = value;
        }

        public String toString()
        {
            return attrs.path + ": " + name + "=" + value;
        }
    }


    // Static Methods

    /**
     * Canonicalize path
     */

    static String pathcanon( String path ) throws CookieException
    {
        if ( path == null || path.length() == 0 ) return "/";
        if ( path.charAt( 0 ) != '/' ) throw new CookieException( "Path must start with /" );
        // Trailing slashes are trimmed but never the leading one, so "/a/b//" becomes "/a/b" and
        // "///" becomes "/".
        int end = path.length();
        while ( end > 1 && path.charAt( end-1 ) == '/' ) end --;
        if ( end < path.length() ) path = path.substring( 0, end );
        return path;
    }


    // Action Methods

    /**
     * Scans into the CookieList a list of cookies from a "Set-Cookie: " header value
     */

    boolean addAll( String header ) throws CookieException
    {
        byte [] ascii = HeaderList.toAsciiBytes( header );
        Cookie.Attrs attrs = new Cookie.Attrs();
        String val = null;
        String key = null;
        int end = 0;
        int start = 0;
        int index = 0;
        int state = 10;
        // States: 10 before a name, 12 in a name, 20 before a value, 22 in a value, 30 pair complete
        for ( index = 0; state > 0 && index <= ascii.length; index++ )
        {
            // The NUL sentinel one past the end lets the final pair finish through the same
            // branches as a ';'.
            char ch = (index == ascii.length ) ? '\0' : (char)ascii[index];
            checkstate:
            {
                switch ( state )
                {
                    // State 10 falls into the state 20 checks; the first non-blank character then
                    // bumps the state to 11 or 21, which records the token start and moves on to
                    // 12 or 22.
                    case 10: if ( ch == ';' || ch == '\0' ) break checkstate;
                    case 20: if ( state == 20 && ( ch == ';' || ch == '\0' )) { val = ""; state = 30; break checkstate; }
                             if ( ch == ' ' || ch == '\t' ) break checkstate;
                             if ( ch < 0x20 ) throw new CookieException( "Invalid cookie attribute value pair" );
                             state++;
                    case 11:
                    // end is kept one past the last non-blank character, so "a = b ;" yields key
                    // "a" and value "b".
                    case 21: start = index; end = index+1; state++; break checkstate;
                    case 12:
                    // A name with no '=' gets the value "true", so "Secure" becomes Secure=true; a
                    // bare "x=" reaches state 20 instead and gets "".
                    case 22: if ( ch == ';' || ch == '\0' ) { if ( state == 12 ) { key = HeaderList.toAsciiString( ascii, start, end-start ); val = "true"; } else val = HeaderList.toAsciiString( ascii, start, end-start ); state = 30; break checkstate; }
                             // Only the first '=' splits the pair; later '=' characters stay
                             // inside the value.
                             if ( state == 12 && ch == '=' ) { key = HeaderList.toAsciiString( ascii, start, end-start ); state = 20; break checkstate; }
                             if ( ch != ' ' && ch != '\t' ) { if ( ch < 0x20 ) throw new CookieException( "Invalid cookie attribute value pair" ); end = index+1; break checkstate; }
                             break;
                    default: throw new CookieException( "Invalid cookie parse state: " + state );
                }
            }

            if ( state == 30 )
            {
                // Only Domain (1 to 253 characters) and Path (canonicalized) update the shared
                // attrs; the other attribute names are accepted without effect.
                if ( key.equalsIgnoreCase( "Comment" ) || key.equalsIgnoreCase( "CommentURL" ) || key.equalsIgnoreCase( "Discard" )) { }
                else if ( key.equalsIgnoreCase( "Domain" )) { int len = val.length(); if ( len < 1 || len > 253 ) throw new CookieException( "Unexpected Domain attribute: len=" + len ); attrs.domain = val; }
                else if ( key.equalsIgnoreCase( "Expires" ) || key.equalsIgnoreCase( "Max-Age" )) { }
                else if ( key.equalsIgnoreCase( "Path" )) attrs.path = pathcanon( val );
                else if ( key.equalsIgnoreCase( "Port" ) || key.equalsIgnoreCase( "Secure" ) || key.equalsIgnoreCase( "Version" )) { }
                // Every pair, including the attribute pairs, is appended as a Cookie.
                this.add( new Cookie( attrs, key, val ));
                state = 10;
            }

        }
        
        if ( state != 10 ) throw new CookieException( "Invalid cookie attribute value pair" );
        return true;

    }


    /**
     * Return true if a string is equal to any member of an array of strings
     */

    boolean isStringInArray( String key, String [] arr )
    {
        // The comparison ignores case, so "path" matches "Path".
        for ( int i=0; i < arr.length; i++ )
        {
            if ( key.equalsIgnoreCase( arr[i] )) return true;
        }
        return false;
    }


    /**
     * Make a cookie header from the cookies that apply to the URL path
     */

    String getCookieHeader( String path, String [] excludes ) throws CookieException
    {
        HashMap map = new HashMap();
        path = pathcanon( path );
        char [] ppath = path.toCharArray();
        // Each '/' and the end of the path mark a prefix to match; for "/a/b" the prefixes are
        // "/", "/a" and "/a/b".
        for ( int pos = 0; pos <= ppath.length; pos++ )
        {
            if ( pos == ppath.length || ppath[ pos ] == '/' )
            {
                String subpath = ( pos == 0 ) ? "/" : path.substring( 0, pos );
                Iterator iter = this.iterator();
                while( iter.hasNext() )
                {
                    Cookie cookie = (Cookie) iter.next();
                    // Paths must be equal, not just share a prefix, which is why both sides go
                    // through pathcanon.
                    if ( subpath.equals( cookie.attrs.path ))
                    {
                        // Keys are lowercased, so among same-named cookies the one with the longer
                        // path, or the later one with the same path, replaces the earlier one.
                        if ( !isStringInArray( cookie.name, excludes )) map.put( cookie.name.toLowerCase(), cookie );
                    }
                }
            }
        }
        // With no matching cookie the method returns null rather than an empty header.
        if ( map.size() == 0 ) return null;
        String ret = "";
        // Pairs come out in HashMap iteration order, not list order.
        Iterator citer = map.values().iterator();
        while ( citer.hasNext() )
        {
            Cookie cookie = (Cookie) citer.next();
            // ret stays the "" literal until the first append, so the "; " separator starts with
            // the second cookie.
            if ( ret != "" ) ret = ret + "; ";
            ret = ret + cookie.name + '=' + cookie.value;
        }
        return ret;
    }


    /**
     * Converts a CookieList to a String for debugging purposes
     */

    public String toString()
    {
        // Debug form includes the attribute pairs, shown as path, name and value.
        Iterator iter = iterator();
        String ret = "";
        while ( iter.hasNext() )
        {
            Cookie cookie = (Cookie) iter.next();
            if ( ret != "" ) ret = ret + "; ";
            ret = ret + cookie.attrs.path + ": " + cookie.name + '=' + cookie.value;
        }
        return ret;
    }

}
