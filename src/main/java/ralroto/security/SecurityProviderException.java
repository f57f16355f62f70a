/*
 * Checked exception that carries an integer status code along with the message and an optional
 * cause. The STATUS_ constants name the codes callers can test with getCode(); the failures in
 * SecurityProvider and X509 use 0.
 */
package ralroto.security;

/**
 * This class represents a security provider exception. It is a
 * generic exception base used by SecurityProvider exceptions. Some
 * generic authentication error such as user name or password failure
 * are also specified.
 */
public class SecurityProviderException extends Exception
{
  public final static int STATUS_ACCOUNT_NOT_FOUND = 1;
  public final static int STATUS_INVALID_CREDENTIALS = 2;
  public final static int STATUS_RECOVERABLE_FAILURE = 3;
  public final static int STATUS_DOMAIN_NOT_FOUND = 4;
  public final static int STATUS_ENTRY_NOT_FOUND = 5;
  public final static int STATUS_ALREADY_EXISTS = 6;
  public final static int STATUS_ACCESS_DENIED = 7;
  public final static int STATUS_BINDINGS_FAILURE = 8;

  /**
   * Set only by the constructors and never changed afterwards.
   */
  int code;

  public SecurityProviderException( int code, String message )
  {
    super( message );
    this.code = code;
  }

  public SecurityProviderException( int code, String message, Throwable cause )
  {
    super( message, cause );
    this.code = code;
  }

  public int getCode()
  { return code; }
}
