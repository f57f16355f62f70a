package ralroto.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.security.Principal;

import ralroto.security.Account;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

/**
 * The request the protected application sees: the remote user and user
 * principal are the provider's identity and a role is a group the
 * provider's default Account is a member of.
 */
public class HttpSecurityServletRequest extends HttpServletRequestWrapper
{
  HttpSecurityService service;

  SecurityProvider provider;

  boolean isProtected = true;

  public HttpSecurityServletRequest(HttpServletRequest req,
    HttpSecurityService service, SecurityProvider provider)
  {
    super(req);
    this.service = service;
    this.provider = provider;
  }

  public String getRemoteUser()
  {
    try
    {
      return provider.getIdentity();
    }
    catch(SecurityProviderException spe)
    {
      return null;
    }
  }

  public Principal getUserPrincipal()
  {
    final String identity = getRemoteUser();
    if(identity == null)
      return null;
    return new Principal()
    {
      public String getName()
      {
        return identity;
      }

      public String toString()
      {
        return identity;
      }
    };
  }

  public boolean isUserInRole(String role)
  {
    try
    {
      Account acct = provider.getAccount(null, null);
      return acct != null && acct.isMemberOf(role);
    }
    catch(SecurityProviderException spe)
    {
      return false;
    }
  }
}
