package ralroto.security;

import java.util.Arrays;

/**
 * An account name with its password.
 */
public class PasswordCredential implements Credential
{
  SecurityPrincipal securityPrincipal;
  char[] password;

  public PasswordCredential( String acctname, char[] password )
  throws SecurityProviderException
  {
    if( acctname==null || acctname.length()==0 )
      throw new SecurityProviderException( 1, "An account name is required" );
    this.securityPrincipal = new SecurityPrincipal( acctname );
    this.password = password;
  }

  public SecurityPrincipal getSecurityPrincipal()
  { return securityPrincipal; }

  public char[] getPassword()
  { return password; }

  /**
   * Overwrite the password.
   */
  public void destroy()
  {
    if( password!=null ) Arrays.fill( password, '\0' );
    password = null;
  }

  public String toString()
  { return "PasswordCredential[" + securityPrincipal + "]"; }
}
