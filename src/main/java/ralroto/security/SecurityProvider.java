/*
 * Base for pluggable security providers: it keeps configuration as properties and adds special
 * handling on top of plain property access. Reads and writes of service.password go through the
 * encrypted-property methods, and flags.* names are normalized to "true"/"false" strings. Some
 * names are derived on first read when absent: bindstr.url is parsed from bindstr, bindstr.host
 * and bindstr.base come from that URL, and authority.dns.names comes from bindstr.host through DNS
 * SRV lookups in getAuthorityDnsNames. The context, wrapping, account and authentication methods
 * only throw "Not implemented" here, so a subclass overrides those it supports.
 */
package ralroto.security;

import java.net.MalformedURLException;
import java.util.Map;

import ralroto.dns.Dns;
import ralroto.dns.DnsException;
import ralroto.io.ByteBuffer;
import ralroto.ldap.LdapUrl;
import ralroto.util.Hexdump;
import ralroto.util.LogStream;

/**
 * This class is a base abstract implementation of a plugable security
 * provider. Implementation of the <code>isComplete()</code>, 
 * <code>wrap()</code>, <code>unwrap()</code>, and <code>dispose()</code>
 * methods is optional.
 */
public abstract class SecurityProvider extends Properties
{
  /**
   * Returned as-is by getIdentity; null until a subclass assigns it.
   */
  protected String identity = null;
  /**
   * Reported by isComplete(); false until a subclass sets it.
   */
  protected boolean isComplete = false;

  /**
   * Create a SecurityProvider instance. All not null properties
   * contained in <code>props</code> are copied into this Properties.
   *
   * @param props A Map of properties from which to initialize this Properties.
   */
  public SecurityProvider( Map props )
  {
    super( props );
    // A clear text password is stored again through setProperty
    // so that it is kept as an encrypted property.
    if( containsKey("service.password") )
    try
    {
      // remove() takes the value out of the map and returns it, and setProperty then stores it
      // through setEncryptedProperty; its cast means the value must be a String.
      setProperty("service.password", remove("service.password"));
    }
    catch(SecurityProviderException spe)
    {
      // A failure here is only logged, so the constructor still completes.
      LogStream log = LogStream.getInstance();
      if( LogStream.level>=1 ) spe.printStackTrace( log );
    }
  }

  /**
   * Create a SecurityProvider instance. Only properties contained in
   * <code>props</code> and specified in <code>include</code> are
   * copied into this Properties.
   *
   * @param props A Map of properties from which to initialize this Properties.
   * @param include A list of allowed property names imported from
   * <code>props</code>.
   */
  public SecurityProvider( Map props, String include[] )
  throws SecurityProviderException
  {
    // The include list limits which keys are copied, so service.password is re-stored only when it
    // is listed.
    super( props, include );
    // A clear text password is stored again through setProperty
    // so that it is kept as an encrypted property.
    if( containsKey("service.password") )
    try
    {
      setProperty("service.password", remove("service.password"));
    }
    catch(SecurityProviderException spe)
    {
      LogStream log = LogStream.getInstance();
      if( LogStream.level>=0 ) spe.printStackTrace( log );
    }
  }

  /**
   * Return the name for this SecurityProvider. This method strips the
   * package name.
   */
  public String getName()
  throws SecurityProviderException
  {
    // Example: a class a.b.Provider yields "Provider"; a class in the default package has no
    // period (lio is -1), so its full name is returned.
    String cname = getClass().getName();
    int lio = cname.lastIndexOf('.');
    if( lio>0 && lio<cname.length() ) cname = cname.substring(lio+1);
    return cname;
  }

  /**
   * Values for service.password and flags.* must be Strings because of the casts below. A flag
   * counts as set for "true" or "yes" in any case, or exactly "1"; anything else, including null,
   * stores false. Example: setProperty("flags.x", "YES") stores flags.x = "true". All other names
   * go into the map unchanged.
   */
  public void setProperty( String name, Object obj )
  throws SecurityProviderException
  {
    if( name.equals("service.password") )
      setEncryptedProperty( name, (String)obj, null );
    else
    if( name.startsWith("flags.") )
    {
      boolean b;
      String p = (String)obj;
      b = "true".equalsIgnoreCase(p)||"1".equals(p)||"yes".equalsIgnoreCase(p);
      // substring(6) drops the "flags." prefix, which setFlag adds back.
      setFlag( name.substring(6), b );
    }
    else
    put( name, obj );
  }

  /**
   * Get the domain controller dns names from a given domain
   * dns name using DNS SRV lookups. If the first lookup for
   * prefix+name fails because the name does not exist, the parent
   * domains are tried; in that case <code>name</code> is returned
   * only if it is one of the listed targets. If <code>putDomain</code>
   * is set, the matching domain is saved in the domain.dns.name property.
   */
  String[] getAuthorityDnsNames( String prefix, String name, boolean putDomain )
  throws SecurityProviderException
  {
    LogStream log = LogStream.getInstance();
    Dns dns = null;
    String domain = name;
    String site = null;
    int step = 0;
    long caps;
    boolean singlelabeldomain;

    try 
    {
      dns = Dns.getInstance( this );
    }
    catch( DnsException de )
    {
      throw new SecurityProviderException(
        0,
        "Failed to acquire DNS context", 
        de );
    }

    // With authority.dns.names.resolve.sld set, a name without periods is still queried instead of
    // ending the search at once.
    singlelabeldomain = 
    getPropertyAsBoolean( "authority.dns.names.resolve.sld", false );

    caps = getPropertyAsLong( "dns.server.capabilities", 0L );

    if( LogStream.level>=4 )
    log.println( "getAuthorityDnsNames: " + name + " " +
                 "capabilities=0x" + Hexdump.toHexString( caps, 4 ) );

    // Capability bits: 1 must be set or the lookup is refused, 2 inserts dc._msdcs. before the
    // domain, and 4 together with 2 and a non-empty dns.site also inserts <site>._sites.
    if( (caps&Dns.CAP_SRV) == 0L )
    throw new SecurityProviderException( 0, "DNS SRV lookups are required" );

    // A prefix to perform SRV searches against the specified site only.
    //
    if( (caps&Dns.CAP_SITES) == Dns.CAP_SITES )
    {
      site = (String)getProperty( "dns.site", null );
    }

    step = 0;

    do
    {
      int di = domain.indexOf('.');
      // Without a period the domain is a single label; unless single-label lookups are enabled the
      // loop ends and the final "Failed to locate" exception is thrown.
      if( di<0 && !singlelabeldomain ) break; // no more domain periods

      try
      {
        String fqdn = prefix;

        if( (caps&Dns.CAP_MSDCS) == Dns.CAP_MSDCS )
        {
          if( (caps&Dns.CAP_SITES) == Dns.CAP_SITES &&
              site != null && site.length()>0 )
          fqdn += site + "._sites.";

          fqdn += "dc._msdcs.";
        }

        // Example with prefix _ldap._tcp., capabilities 7, site S and domain corp.example.com: the
        // query is _ldap._tcp.S._sites.dc._msdcs.corp.example.com; with capabilities 1 it is
        // _ldap._tcp.corp.example.com.
        fqdn += domain;

        if( LogStream.level>=5 )
        log.println( "getAuthorityDnsNames: step=" + step );

        Dns.DnsRecordSrv[] records = 
        (Dns.DnsRecordSrv[])dns.getRecordsByName( fqdn, "SRV" );

        // A step above zero means the original name did not exist and a parent domain answered, so
        // name is treated as a host. It is accepted only if it matches an SRV target, ignoring
        // case; otherwise the search stops with an exception instead of climbing further.
        if( step>0 )
        {
          boolean isAuthority = false;
          for( int ri=0; ri<records.length; ri++ )
          {
            if( name.equalsIgnoreCase(records[ri].target) )
            {
              isAuthority = true;
              break;
            }
          }
          if( isAuthority )
          {
            if( putDomain ) put( "domain.dns.name", domain );
            return new String[] { name };
          }
          throw new SecurityProviderException( 
            0, "The server is not an authority for the domain: " + name ); 
        }

        // On the first step every SRV target is returned in the order the DNS layer gives, and an
        // empty record array yields an empty result.
        String[] ret = new String[ records.length ];
        for( int ri=0; ri<records.length; ri++ ) 
        {
          ret[ri] = records[ri].target;
        }

        if( LogStream.level>=5 )
        {
          String msg = "";
          if( ret.length>0 )
          {
            for( int ri=0; ri<ret.length; ri++ ) msg += ", " + ret[ri];
            msg = msg.substring(2);
          }
          log.println( "getAuthorityDnsNames: " + msg );
        }

        if( putDomain ) put( "domain.dns.name", domain );
        return ret;
      }
      catch(DnsException de)
      {
        // Only this error code leads to a parent lookup; any other DNS failure is wrapped and
        // thrown at once.
        if( de.getCode()!=3 )
        throw new SecurityProviderException( 
          0,
          "Failed to locate authority for name: " + name, 
          de );

        // A name with no period (di -1) or a leading period (di 0) has no parent to try. Example:
        // if host.corp.example.com fails this way, corp.example.com is queried at step 1.
        if( di<1 ) break;

        // no such host, try the parent domain
        domain = domain.substring( di+1 );
        step++;
      }
    }
    while( true );

    throw new SecurityProviderException( 
      0,
      "Failed to locate authority for name: " + name ); 
  }

  /**
   * Lookup order: service.password comes from the encrypted store with def as fallback, and
   * flags.* always yield "true" or "false". Other names are read with the NO_PROPERTY sentinel, so
   * a stored null is kept apart from an absent key. Only absent names are derived below; any other
   * missing name returns def.
   */
  public Object getProperty( String name, Object def )
  throws SecurityProviderException
  {
    if( name.equals("service.password") )
    {
      return getEncryptedProperty( name, def );
    }
    else
    if( name.startsWith("flags.") )
    return (getFlag(name.substring(6)) ? "true" : "false");

    Object ret = super.getProperty( name, NO_PROPERTY );
    if( ret==NO_PROPERTY )
    {
      if( name.equals("bindstr.url") )
      {
        String bindstr = (String)getProperty("bindstr");
        if( bindstr.indexOf("://")<0 ) bindstr = "ldap://" + bindstr;
        try
        {
          ret = new LdapUrl(bindstr);
          // The parsed URL is cached in the map, so later reads of bindstr.url, bindstr.host and
          // bindstr.base skip the parse until the entry is replaced.
          put( name, ret );
        }
        catch(MalformedURLException mue)
        {
          throw new SecurityProviderException(
            0,
            "SecurityProvider: " + mue.getMessage(), mue );
        }
      }
      else
      if( name.equals("bindstr.host") )
      {
        LdapUrl lurl = (LdapUrl)getProperty("bindstr.url");
        String str = lurl.getHost();
        // bindstr.host and bindstr.base are not cached; a null or empty part leaves the name
        // absent, so def is returned.
        if( str!=null && str.length()>0 ) ret = str;
      }
      else
      if( name.equals("bindstr.base") )
      {
        LdapUrl lurl = (LdapUrl)getProperty("bindstr.url");
        String str = lurl.getBase();
        if( str!=null && str.length()>0 ) ret = str;
      }
      else
      if( name.equals("authority.dns.names") )
      {
        // Without a host from bindstr nothing is computed or cached and def is returned.
        String str = (String)getProperty("bindstr.host", null);
        if( str!=null )
        {
          if( getPropertyAsBoolean("authority.dns.names.resolve",true) )
          {
            String prefix;
            prefix = (String)getProperty(
                       "authority.dns.names.prefix",
                       "_ldap._tcp." );
    
            // Passing true also stores the domain that answered as domain.dns.name.
            ret = getAuthorityDnsNames( prefix, str, true );
          }
          else
          ret = new String[] { str };
          // The list is cached, so DNS is queried once per provider unless the entry is removed.
          put( name, ret );
        }
      }
      else
      if( name.equals("dns.server.capabilities") )
      {
        // Gives "0x" followed by eight hex digits of 7, uncached and even when a default is
        // passed; 7 sets all three capability bits that getAuthorityDnsNames tests.
        ret = "0x" + Hexdump.toHexString( 7L, 8 );
      }
    }

    if( ret==NO_PROPERTY ) ret = def;
    return ret;
  }

  /**
   * Get a flag value specific to the SecurityProvider. These
   * flags are stored as properties using the 'flags' prefix
   * (i.e. flags.lm_compatibility).
   */
  public boolean getFlag( String name )
  throws SecurityProviderException
  {
    // Reads the raw map entry and bypasses getProperty; a missing entry is false, and the accepted
    // true spellings match those in setProperty.
    String value = (String)get("flags."+name);
    return value!=null && 
           ("true".equalsIgnoreCase(value)||"1".equals(value)||"yes".equalsIgnoreCase(value));
  }

  /**
   * Set a flag value specific to the SecurityProvider.
   */
  public void setFlag( String name, boolean value )
  throws SecurityProviderException
  {
    put( "flags."+name, value?"true":"false" );
  }

  /**
   * Get a SecurityProvider domain identified by <code>dname</code>.
   *
   * @param dname Domain name
   * @param attrs The domain attributes to get into the returned
   *      Attributes object.
   *
   * @throws SecurityProviderException
   *   Thrown if the domain was not found.
   */
  public Domain getDomain( String dname, String[] attrs )
  throws SecurityProviderException
  {
    // Base versions of the lookup, context and authentication methods always fail with code 0;
    // subclasses override the ones they support.
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Get a SecurityProvider account identified by <code>acctname</code>.
   *
   * @param acctname
   *   Canonical name of the account to perform the lookup of.
   * @param attrs The account attributes to put into the returned
   *      object.
   *
   * @throws SecurityProviderException
   *   Thrown if the account was not found.
   */
  public Account getAccount( String acctname, String[] attrs )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Return the identity as a canonical account name of the user
   * authenticated against the SecurityProvider.
   */
  public String getIdentity()
  throws SecurityProviderException
  {
    return identity;
  }

  /**
   * Get a exported object representing the state of the security provider.
   */
  public Object exportState()
  throws SecurityProviderException
  { return null; }

  /**
   * Set the state of the security provider.
   */
  public void importState( Object state )
  throws SecurityProviderException
  { }

  /**
   * Process a security context token on the initiating side.
   */
  public byte[] initSecContext( byte[] token, int off, int len )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Acceptor-side counterpart of initSecContext; the base always throws.
   */
  public byte[] acceptSecContext( byte[] token, int off, int len )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Indicates if a security context is established or not.
   */
  public boolean isComplete()
  {
    return isComplete;
  }

  /**
   * wrap and unwrap return nothing, so implementations work on the ByteBuffer itself; the base
   * throws for both.
   */
  public void wrap( ByteBuffer outgoing )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  public void unwrap( ByteBuffer incoming )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Authenticate a user using the data object passed.
   */
  public void authenticate( Object credential )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0, "Not implemented" );
  }

  /**
   * Dispose a SecurityProvider context.
   */
  public void dispose()
  throws SecurityProviderException
  { }
}
