package ralroto.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Runs an action as the Subject of a JAAS login with one login module.
 */
public class RunAs
{
  /**
   * Log in with <code>loginModuleClassname</code> and its <code>options</code>,
   * answering the module's name and password callbacks from <code>cred</code>
   * (when not null), then run <code>action</code> as the logged in Subject.
   */
  public static Object runAs( PrivilegedExceptionAction action,
                              final PasswordCredential cred,
                              final String loginModuleClassname,
                              final Map options )
  throws LoginException, PrivilegedActionException
  {
    Configuration config = new Configuration()
    {
      public AppConfigurationEntry[] getAppConfigurationEntry( String name )
      {
        return new AppConfigurationEntry[] {
          new AppConfigurationEntry( loginModuleClassname,
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options )
        };
      }
    };
    Subject subject = new Subject();
    LoginContext lc = new LoginContext( "RunAs", subject, callbacks -> {
      for( Callback cb : callbacks )
      {
        if( cb instanceof NameCallback && cred!=null )
          ((NameCallback)cb).setName( cred.getSecurityPrincipal().getName() );
        else
        if( cb instanceof PasswordCallback && cred!=null )
          ((PasswordCallback)cb).setPassword( cred.getPassword() );
        else
          throw new UnsupportedCallbackException( cb );
      }
    }, config );
    lc.login();
    try
    {
      return Subject.doAs( subject, action );
    }
    finally
    {
      lc.logout();
    }
  }
}
