/*
 * Checked exception for cookie header and path parse failures, optionally carrying a cause.
 */
package ralroto.http;

class CookieException extends Exception
{

    CookieException( String mess )
    {
        super( mess );
    }


    CookieException( String mess, Throwable cause )
    {
        super( mess );
        initCause( cause );
    }

}
