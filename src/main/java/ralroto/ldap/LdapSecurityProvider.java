/*
 * Reads, searches and authenticates directory accounts over JNDI LDAP as a SecurityProvider whose
 * properties live in the provider's own map. getProperty derives missing values such as the search
 * base, attribute definitions and account filter. createLdapContext turns the properties into a
 * JNDI environment, picks a bind mechanism and tries each candidate server until one binds;
 * getLdapContext caches that context for _search, getLdapEntry and getAccount0. authenticate binds
 * with a user's password, loads the account through that bind and derives the identity string.
 * exportState and importState carry identity, account and pruned properties through the tagged
 * encoding of encodeObject and decodeObject, which must read them back in the order written.
 */
package ralroto.ldap;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;

import ralroto.License;
import ralroto.dns.Dns;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.Account;
import ralroto.security.JCAProvider;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Hexdump;
import ralroto.util.LogStream;

/**
 *  LDAP implementation of RALROTO's SecurityProvider.
 *
 *  @see        ralroto.security.SecurityProvider
 *  @see        PasswordCredential
 */
public class LdapSecurityProvider extends SecurityProvider {

  /**
   * Shared attribute-definition tables built once per disposition family; getProperty returns
   * these exact maps only when the caller passes DEFAULT_ATTRIBUTE_DEFINITIONS as the default, and
   * the result of a new getDefaults call for a null or NO_PROPERTY default.
   */
  static final Map<String,LdapAttrDef> DEFAULT_ATTRIBUTE_DEFINITIONS_ADS
        = LdapAttrDef.getDefaults("ADS");
  static final Map<String,LdapAttrDef> DEFAULT_ATTRIBUTE_DEFINITIONS_RFC
        = LdapAttrDef.getDefaults("RFC");

  /**
   * Single-valued string definition passed as the second argument of account.get when the
   * account-name attribute is read in getAccount0 and authenticate.
   */
  static final LdapAttrDef DEFSSV = new LdapAttrDef(
        LdapAttrDef.TYPE_STRING, LdapAttrDef.FLAG_SINGLE_VALUED, 0);

  /**
   * Identity sentinel only: passing this object as the default to
   * getProperty("ldap.attributes.definitions") selects the shared static tables above.
   */
  static final Object DEFAULT_ATTRIBUTE_DEFINITIONS = new Object();
  /**
   * Value returned for ldap.attributes.date.format when that property is not set.
   */
  static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  // providers currently creating connections, keyed by the calling thread
  static Map<Thread,LdapSecurityProvider> socketCreators =
        new HashMap<Thread,LdapSecurityProvider>();

  /**
   * Attributes requested by getAccount0 when the caller passes null attrs and the disposition
   * starts with ADS.
   */
  static final String[] DEFAULT_ATTRIBUTES_ADS = {
        "accountExpires", "c", "cn", "co", "company", "countryCode",
        "createTimeStamp", "department", "description", "directReports",
        "displayName", "distinguishedName", "employeeID", "employeeNumber",
        "facsimileTelephoneNumber", "givenName", "homeDirectory", "homeDrive",
        "homePhone", "info", "initials", "ipPhone", "l", "mail", "manager",
        "middleName", "mobile", "modifyTimeStamp", "name", "o",
        "objectCategory", "objectClass", "objectGUID", "objectSid",
        "pager", "physicalDeliveryOfficeName", "postalCode", "postOfficeBox",
        "primaryGroupID", "sAMAccountName", "sAMAccountType",
        "servicePrincipalName", "sn", "st", "street", "streetAddress",
        "telephoneNumber", "title", "userAccountControl", "userPrincipalName",
        "whenChanged", "whenCreated", "wWWHomePage"
  };

  /**
   * Attributes requested by getAccount0 when attrs is null under any other disposition.
   */
  static final String[] DEFAULT_ATTRIBUTES_RFC = {
        "cn", "createTimestamp", "dc", "entryUUID", "gidNumber",
        "givenName", "homeDirectory", "mail", "modifyTimestamp",
        "o", "objectClass", "ou", "sn", "title", "uid", "uidNumber"
  };

  /**
   * Both constructors hand the properties to SecurityProvider unchanged and then attach the shared
   * LogStream; service.acctname is logged only at level 4 and above.
   */
  public LdapSecurityProvider(Map properties, String[] pnames)
    throws SecurityProviderException {

    super(properties, pnames);

    log = LogStream.getInstance();
    if ( LogStream.level >= 4 ) {
      log.println("LdapSecurityProvider: " + properties.get("service.acctname"));
    }
  }

  public LdapSecurityProvider(Map properties) {
    super(properties);
    log = LogStream.getInstance();
    if ( LogStream.level >= 4 ) {
      log.println("LdapSecurityProvider: " + properties.get("service.acctname"));
    }
  }

  LogStream log = null;
  /**
   * Shared context: getLdapContext creates it on first use, authenticate swaps in the user's
   * context, and dispose or a failed authentication closes and clears it.
   */
  InitialLdapContext ldapContext = null;
  /**
   * Account loaded by the last authenticate call or restored by importState; getAccount0 falls
   * back to it when acctname is null.
   */
  LdapAccount account = null;

  /**
   * Escapes NUL, both parentheses, asterisk, slash and backslash as a backslash plus two hex
   * digits so the value can sit inside a search filter; "a*b" becomes a, a backslash, the two hex
   * digits of 0x2A, then b. A null value throws NullPointerException.
   */
  public static String escapeFilterValue( String value ) {
    char[] chars = value.toCharArray();
    // Each input character yields at most three output characters, so three times the input length
    // always suffices and curIndex never overruns.
    char[] out = new char[chars.length*3];

    int curIndex = 0;
    for ( int ii = 0; ii<chars.length; ii++ ) {

      char ch = chars[ii];
      switch ( ch ) {

        case '\0':
        case '(':
        case ')':
        case '*':
        case '/':
        case '\\':
          out[curIndex++] = '\\';
          Hexdump.toHexChars( ch, out, curIndex, 2 );
          curIndex += 2;
          break;

        default:
          out[curIndex++] = ch;
          break;

      }

    }

    return new String(out, 0, curIndex);
  }

  // states: 1 = reading a key, 2 = reading a value, 3 = escaped value character
  public static boolean parseDn( String dn, ArrayList keys, ArrayList vals ) {
    // Scans one position past the end, where a virtual NUL stands, so the last value is flushed by
    // the same branch that handles a comma; a null dn behaves like an empty one.
    int prevIdx = 0, curIdx = 0, state = 1, dlen = (dn == null) ? 0 : dn.length();
    while ( curIdx <= dlen ) {

      int ch = (curIdx == dlen) ? 0 : dn.charAt( curIdx );
      switch ( state ) {

        case 1:
          if ( ch == '=' ) {
            if ( keys != null ) {
              keys.add( dn.substring(prevIdx,curIdx).trim() );
            }
            state = 2;
            curIdx = prevIdx = curIdx+1;
          } else if ( ch == ',' || ch == ';' ) {
            // A separator while still reading a key, as in "cn,dc=x", means an RDN without an
            // equals sign.
            return false;
          } else if (
                  !(
                      ( ch >= '0' && ch <= '9' ) ||
                      ( ch >= 'A' && ch <= 'Z' ) ||
                      ( ch >= 'a' && ch <= 'z' ) ||
                      ( ch == ' ' )
                   )
                  ) {
            // Keys may hold only ASCII letters, digits and spaces, so "cn-x=1" fails; input that
            // ends inside a key, including an empty dn or one ending in a comma, reaches here with
            // ch 0 and fails too.
            return false;
          } else {
            curIdx++;
          }
          break;

        case 2:
          // The backslash and the escaped character both stay in the value text; only their
          // special meaning is suppressed, so "cn=a\,b" yields the value "a\,b".
          if ( ch == '\\' ) {
            state = 3;
            curIdx++;
          } else if ( ch == ',' || ch == ';' || ch == '\0' ) {
            if ( vals != null ) {
              // Values are trimmed and may be empty: "cn=" yields key "cn" and value "".
              vals.add( dn.substring(prevIdx,curIdx).trim() );
            }
            state = 1;
            curIdx = prevIdx = curIdx+1;
          } else if ( ch == '=' ) {
            // An unescaped equals sign inside a value fails the parse.
            return false;
          } else {
            curIdx++;
          }
          break;

        case 3:
          // The escaped character is skipped unchecked; a backslash as the final character leaves
          // state 2 at loop end, so the parse fails.
          state = 2;
          curIdx++;
          break;

      }

    }

    // Success requires ending between RDNs after at least one pair; for "cn=Joe,dc=example" the
    // comma at 6 stores "Joe", the virtual NUL at 17 stores "example", state is 1 and prevIdx 18,
    // giving keys [cn, dc] and values [Joe, example].
    return state == 1 && prevIdx > 0;
  }

  /**
   * Rebuilds a DN from its trimmed keys and values, so " cn = Joe , dc=x" becomes "cn=Joe,dc=x";
   * case and escapes are kept, and null is returned for anything parseDn rejects.
   */
  public static String canonicalizeDn( String dn ) {

    final ArrayList keys = new ArrayList();
    final ArrayList vals = new ArrayList();
    if ( !parseDn( dn, keys, vals ) ) {
      return null;
    }

    String rtn = "";
    final int size = keys.size();
    for ( int ii=0; ii<size; ii++ ) {
      rtn = rtn + ',' + keys.get(ii) + '=' + vals.get(ii);
    }
    // A successful parse guarantees at least one pair, so rtn starts with a comma that
    // substring(1) drops.
    rtn = rtn.substring( 1 );

    return rtn;
  }

  /**
   * copyStart marks the start of the run not yet copied. When nothing needs escaping, the same
   * string is returned. For example, "a,b" becomes "a\,b".
   */
  public static String escapeDnValue( String str ) {

    String out = null;
    char ch;
    int ii, copyStart, length;
    for ( ii = copyStart = 0, length = str.length();
          ii<length; ii++ ) {

      switch ( ch = str.charAt( ii ) ) {

        case ',':
        case '\\':
        case '+':
        case '"':
        case '<':
        case '>':
        case ';':
        case '=':
        case '#':
          // The first special character turns the untouched prefix into out; later ones first
          // append the run since copyStart, which is empty for adjacent specials, so "a,,b"
          // becomes "a\,\,b".
          if ( out == null ) {
            out = str.substring( 0, ii );
          } else if ( copyStart < ii ) {
            out = out + str.substring( copyStart, ii );
          }
          out = out + '\\' + ch;
          copyStart = ii+1;
          break;

      }

    }

    // out stays null only when nothing needed escaping; otherwise the tail after the last escaped
    // character is appended.
    if ( out == null ) {
      out = str;
    } else if ( copyStart < ii ) {
      out = out + str.substring( copyStart );
    }

    return out;
  }

  @Override
  public void dispose() throws SecurityProviderException {
    // The encrypted service password is dropped from the properties before the shared context
    // closes; with ldapContext cleared, the next getLdapContext opens a new context.
    remove( "service.password.encrypted" );
    destroyLdapContext( ldapContext );
    ldapContext = null;
  }

  /**
   * Marker credential compared by identity in getSecurityAuthentication and createLdapContext to
   * request mechanism none; getProperty uses it to read the naming context anonymously.
   */
  static PasswordCredential anonymousPasswordCredential = null;
  static {
    try {
      anonymousPasswordCredential = new PasswordCredential("anonymous",null);
    } catch ( SecurityProviderException spe ) {
      // the anonymous credential stays null
    }
  }

  /**
   * Adds three tags that decodeObject reads back: 20 for an LdapAccount as its DN then its
   * attributes, 21 for an Attributes set, 22 for this provider's property map; any other object
   * goes to SecurityProvider.encodeObject.
   */
  @Override
  protected void encodeObject( ByteBuffer bb, Object obj )
    throws EncodingException {
    if ( obj instanceof LdapAccount ) {
      LdapAccount acct = (LdapAccount)obj;
      bb.encodeUint16le( 20 );
      try {
        encodeObject( bb, acct.getProperty("distinguishedName") );
      } catch ( SecurityProviderException se ) {
        throw new EncodingException("Failed to encode distinguishedName", se);
      }
      // _attrs is encoded recursively, and decodeObject expects a tag 21 Attributes block right
      // after the DN.
      encodeObject( bb, acct._attrs );
    } else if ( obj instanceof Attributes ) {
      Attributes attrs = (Attributes)obj;
      bb.encodeUint16le( 21 );
      // Layout: attribute count, then per attribute its ID, its value count and each value encoded
      // recursively; counts are 16-bit little-endian.
      bb.encodeUint16le( attrs.size() );
      try {
        NamingEnumeration attrEnum = attrs.getAll();
        while ( attrEnum.hasMoreElements() ) {
          Attribute attr = (Attribute)attrEnum.next();
          encodeObject( bb, attr.getID() );
          bb.encodeUint16le( attr.size() );
          NamingEnumeration valueEnum = attr.getAll();
          while ( valueEnum.hasMoreElements() ) {
            encodeObject( bb, valueEnum.next() );
          }
          valueEnum.close();
        }
        attrEnum.close();
      } catch ( NamingException ne ) {
        throw new EncodingException("Failed to encode Attributes", ne);
      }
    } else if ( obj instanceof LdapSecurityProvider ) {
      // The provider is itself a HashMap of properties; a clone is pruned of passwords, the cached
      // host list and the parsed bind URL, leaving the live map unchanged.
      HashMap map = (HashMap)(((HashMap)obj).clone());
      map.remove( "service.password" );
      map.remove( "service.password.encrypted" );
      map.remove( "authority.dns.names" );
      map.remove( "bindstr.url" );
      bb.encodeUint16le( 22 );
      bb.encodeUint16le( map.size() );
      for ( Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        Object val = map.get(key);
        // A value that is the very same object as its key is written as DUPLICATE_REFERENCE, and
        // decodeObject maps it back to the key.
        if ( key == val ) val = DUPLICATE_REFERENCE;
        encodeObject( bb, key );
        encodeObject( bb, val );
      }
    } else {
      super.encodeObject( bb, obj );
    }
  }

  @Override
  protected Object decodeObject( ByteBuffer bb ) throws EncodingException {
    final int start = bb.getIndex();
    // The tag is read up front; unknown tags rewind to start so the superclass decoder sees the
    // tag again, and it would misparse the stream without that rewind.
    final int type = bb.decodeUint16le();

    if ( type == 20 ) {
      String distinguishedName = (String)decodeObject( bb );
      Attributes attrs = (Attributes)decodeObject( bb );
      try {
        return new LdapAccount( this, distinguishedName, attrs );
      } catch ( SecurityProviderException se ) {
        throw new EncodingException("Failed to decode LdapAccount", se);
      }
    } else if ( type == 21 ) {
      Attributes attrs = new BasicAttributes();
      int attrCount = bb.decodeUint16le();
      for ( int attrIndex = 0; attrIndex<attrCount; attrIndex++ ) {
        String id = (String)decodeObject( bb );
        Attribute attr = new BasicAttribute( id );
        int valueCount = bb.decodeUint16le();
        for ( int valueIndex = 0; valueIndex<valueCount; valueIndex++ ) {
          attr.add( decodeObject( bb ) );
        }
        attrs.put( attr );
      }
      return attrs;
    } else if ( type == 22 ) {
      int count = bb.decodeUint16le();
      HashMap map = new HashMap();
      for ( int index = 0; index<count; index++ ) {
        Object key = decodeObject( bb );
        Object val = decodeObject( bb );
        if ( val == DUPLICATE_REFERENCE ) val = key;
        map.put( key, val );
      }
      return map;
    }

    bb.setIndex( start );

    return super.decodeObject( bb );
  }

  /**
   * Writes identity, account and the pruned property map in that order; importState decodes in the
   * same order, so both must change together.
   */
  @Override
  public Object exportState() throws SecurityProviderException {
    try {
      ByteBuffer bb = new ByteBuffer();
      encodeObject( bb, identity );
      encodeObject( bb, account );
      encodeObject( bb, this );
      return bb.getBuffer();
    } catch ( EncodingException ee ) {
      throw new SecurityProviderException(
            0,
            "Failed to export state", ee );
    }
  }

  /**
   * Decodes identity, account and properties in export order and merges the properties with
   * putAll, so keys absent from the state, such as the pruned passwords, keep their current
   * values. Null or empty state throws.
   */
  @Override
  public void importState( Object ostate ) throws SecurityProviderException {

    if ( ostate != null ) {

      final byte[] bytes = (byte[])ostate;
      if ( bytes.length > 0 ) {

        try {

          final ByteBuffer bb = new ByteBuffer( bytes, 0, bytes.length );
          identity = (String)decodeObject( bb );
          account = (LdapAccount)decodeObject( bb );
          HashMap map = (HashMap)decodeObject( bb );
          putAll( map );

          return;

        } catch ( EncodingException ee ) {
          throw new SecurityProviderException(
                0,
                "Failed to import state", ee );
        }
      }
    }

    throw new SecurityProviderException(
          0,
          "Failed to import state" );
  }

  private boolean isDotQuadIP( String hostname ) {
    if ( Character.isDigit( hostname.charAt(0) ) ) {
      int dots = 0;
      char[] data = hostname.toCharArray();
      for ( int ii=0, len=hostname.length();
            ii<len && Character.isDigit( data[ii++] ); ) {
        if ( ii == len && dots == 3 ) return true;
        if ( ii<len && data[ii] == '.' ) {
          dots++;
          ii++;
        }
      }
    }
    return false;
  }

  /**
   * Opens a JNDI context for the PROVIDER_URL already in env and, for ldap URLs with the
   * confidentiality flag set, upgrades it with StartTLS; any failure, reflection errors included,
   * becomes a SecurityProviderException.
   */
  InitialLdapContext createInitialLdapContext(
        Hashtable env, Control[] ctls )
    throws SecurityProviderException {
    String url = (String)env.get( Context.PROVIDER_URL );
    if ( LogStream.level >= 3 )
      log.println("LdapSecurityProvider: Connecting to " + url);
    // ldaps URLs already run TLS from the socket factory, so StartTLS is negotiated only on plain
    // ldap.
    boolean useLdaps = url.regionMatches( true, 0, "ldaps://", 0, 8 );
    boolean useStartTls = !useLdaps && getFlag( "confidentiality" );
    InitialLdapContext ctx;
    final Thread caller = Thread.currentThread();
    // This provider stays registered under the calling thread for the whole creation, TLS
    // handshake included, and the finally block removes it even when creation fails.
    synchronized ( socketCreators ) {
      socketCreators.put( caller, this );
    }
    try {
      ctx = new InitialLdapContext( env, ctls );
      if ( useStartTls ) {
        if ( LogStream.level >= 4 )
          log.println("LdapSecurityProvider: Negotiating START_TLS");
        SSLSocketFactory ssf = null;
        // A configured class must have a static no-argument getDefault returning an
        // SSLSocketFactory; it is loaded by Class.forName and invoked on null.
        String ltsc = (String)getProperty(
                            "ldap.tls.sslsocketfactory.classname", null );
        if ( ltsc != null ) {
          if ( LogStream.level >= 4 )
            log.println("LdapSecurityProvider: Using custom SSLSocketFactory "
                        + "for START_TLS: " + ltsc);
          Class c = Class.forName( ltsc );
          Method getDefault = c.getDeclaredMethod( "getDefault" );
          ssf = (SSLSocketFactory)getDefault.invoke( null );
        }
        if ( ssf == null ) ssf = (SSLSocketFactory)StartTlsSocketFactory.getDefault();
        final StartTlsResponse tls = (StartTlsResponse)ctx.extendedOperation(
              new StartTlsRequest() );
        // Only the first peer certificate, the server's own, is examined; when its extended key
        // usage includes server authentication, a channel-bindings hash of it is stored in the
        // context environment under ralroto.channelBindings.
        Certificate[] certs = tls.negotiate( ssf ).getPeerCertificates();
        if ( certs.length > 0 ) {
          X509Certificate cert = (X509Certificate)certs[0];
          if ( X509.isExtKeyUsage(cert, X509.ExtKeyUsage.ServerAuth) ) {
            ctx.addToEnvironment( "ralroto.channelBindings",
                                  X509.generateChannelBindingsHash(cert) );
          }
        }
      }
    } catch ( Exception e ) {
      throw new SecurityProviderException(
            0,
            "Failed to create InitialLdapContext", e );
    } finally {
      synchronized ( socketCreators ) {
        socketCreators.remove( caller );
      }
    }
    return ctx;
  }

  /**
   * Closes a context if present; close failures are only logged at level 2 and above, so callers
   * can always clear their reference afterwards.
   */
  private void destroyLdapContext( InitialLdapContext ctx ) {
    if ( ctx != null ) {
      try {
        ctx.close();
      } catch ( NamingException ne ) {
        if ( LogStream.level >= 2 )
          ne.printStackTrace( log );
      }
    }
  }

  private String getSecurityAuthentication(
    PasswordCredential cred,
    Hashtable env ) throws SecurityProviderException {
    if ( cred == anonymousPasswordCredential ) {
      return "none";
    }
    // An explicit SECURITY_AUTHENTICATION property wins. Otherwise RFC dispositions use "simple"
    // and all others use "GSS-SPNEGO/RALROTO", and both become "none" when no service account name
    // is configured.
    String securityAuthentication = (String)getProperty(
          Context.SECURITY_AUTHENTICATION, null );
    if ( securityAuthentication == null ) {
      String disposition = (String)getProperty( "ldap.disposition" );
      // env holds properties under the ralroto. prefix that createLdapContext adds, so the service
      // account name is read from there and this method must run after env is filled.
      String _acctname = (String)env.get("ralroto.service.acctname");
      securityAuthentication = disposition.startsWith( "RFC" ) ?
            "simple" : "GSS-SPNEGO/RALROTO";
      if ( _acctname == null || _acctname.trim().length() == 0 )
        securityAuthentication = "none";
    } else {
      if ( LogStream.level >= 4 ) {
        // An explicit GSSAPI setting is kept as is; only a warning is logged at level 4.
        if ( securityAuthentication.equals("GSSAPI") )
          log.println("LdapSecurityProvider: WARNING: GSSAPI authentication "
                      + "may fail if no DNS PTR record exists for the "
                      + "selected KDC");
      }
    }
    return securityAuthentication;
  }

  /**
   * Builds a bound context: copies properties into a JNDI environment, chooses the mechanism,
   * resolves principal and password, then tries each candidate server and returns the first
   * context set up without error. cred is an explicit credential, anonymousPasswordCredential, or
   * null to use a Subject credential or the service account; overwriteServiceProperties writes the
   * principal and password used back as service properties.
   */
  private InitialLdapContext createLdapContext(
    PasswordCredential cred,
    boolean overwriteServiceProperties )
    throws SecurityProviderException {

    if ( LogStream.level >= 4 )
      log.println("LdapSecurityProvider: createLdapContext: " + this);

    // bindstr.url must hold a parsed LdapUrl; its scheme chooses ldap or ldaps and its port feeds
    // the URL built below.
    LdapUrl lurl = (LdapUrl)getProperty( "bindstr.url" );
    Hashtable env = new Hashtable();
    String scheme = lurl.getScheme();
    String securityAuthentication = null;
    SecurityPrincipal securityPrincipal = null;
    String password = null;
    // Environment key for the password: the plain key for simple binds and explicit credentials,
    // switched to the encrypted key for GSS-SPNEGO/RALROTO with the service account; the same key
    // minus its prefix names the property overwritten later.
    String passwordPropertyName = "ralroto.service.password";
    Subject subject = null;
    String targetSpn = null;

    // Property keys are copied into the JNDI environment. "java.naming." and "com.sun.jndi." keys
    // pass through unchanged, except the authentication, principal and credentials keys, which are
    // set on the context later. The two flags are dropped, and every other key is prefixed with
    // "ralroto.".
    for ( Iterator iter = keySet().iterator(); iter.hasNext(); ) {
      String key = (String)iter.next();
      if ( key.startsWith("java.naming.") || key.startsWith("com.sun.jndi.") ) {
        if (
              !key.equals(Context.SECURITY_AUTHENTICATION) &&
              !key.equals(Context.SECURITY_PRINCIPAL) &&
              !key.equals(Context.SECURITY_CREDENTIALS)
           )
          env.put( key, get(key) );
      } else if (
            key.equals("flags.confidentiality") ||
            key.equals("flags.integrity")
         ) {
        // the flags are not passed through to the environment
      } else {
        env.put( "ralroto." + key, get(key) );
      }
    }

    // A configured targetSpn property arrives through the ralroto. prefix; when absent, the SASL
    // branch later uses "ldap/" plus the host being tried.
    targetSpn = (String)env.get("ralroto.targetSpn");

    securityAuthentication = getSecurityAuthentication( cred, env );

    if ( cred != anonymousPasswordCredential ) {

      // Explicit credential: its principal and password are used directly, and a null password is
      // rejected as invalid credentials.
      if ( cred != null ) {
        securityPrincipal = cred.getSecurityPrincipal();
        char[] cpass = cred.getPassword();
        if ( cpass == null ) {
          throw new SecurityProviderException(
                SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                "Password cannot be null" );
        }
        password = new String(cpass);
      } else {

        PasswordCredential _cred = null;
        // With no credential given, the first PasswordCredential among the private credentials of
        // the Subject on the current access control context wins.
        subject = Subject.getSubject( AccessController.getContext() );
        if ( subject != null ) {
          for (
                Iterator _iter = subject.getPrivateCredentials(
                      PasswordCredential.class).iterator();
                _iter.hasNext(); ) {
            _cred = (PasswordCredential)_iter.next();
            break;
          }
        }
        if ( _cred != null ) {
          securityPrincipal = _cred.getSecurityPrincipal();
          if ( _cred.getPassword() == null ) {
            throw new SecurityProviderException(
                  SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                  "Password cannot be null" );
          }
          password = new String(_cred.getPassword());
        } else {
          // No usable credential, so the service account is used: a simple bind needs
          // service.acctname in DN form (canonical form 1) and reads service.password, while
          // GSS-SPNEGO/RALROTO reads the encrypted password from env.
          String _acctname = null;
          if ( securityAuthentication.equals( "simple" ) ) {
            _acctname = (String)env.get( "ralroto.service.acctname" );
            if ( _acctname == null || _acctname.trim().length() == 0 ) {
              throw new SecurityProviderException(
                    0,
                    "If the authentication mechanism is \"simple\", the "
                    + "service.acctname property is required" );
            } else if ( new SecurityPrincipal( _acctname ).getCanonicalForm() != 1 ) {
              throw new SecurityProviderException(
                    0,
                    "If the authentication mechanism is \"simple\", the "
                    + "service.acctname property must be in DN form: "
                    + _acctname );
            }
            password = (String)getProperty( "service.password", null );
          } else if ( securityAuthentication.equals( "GSS-SPNEGO/RALROTO" ) ) {
            _acctname = (String)env.get( "ralroto.service.acctname" );
            passwordPropertyName = "ralroto.service.password.encrypted";
            password = (String)env.get( passwordPropertyName );
          }

          // Without a Subject, a missing account name or password downgrades the bind to
          // anonymous; with a Subject the mechanism is kept even when no password was found.
          if ( subject == null && (_acctname == null || password == null) ) {
            if ( LogStream.level >= 3 ) {
              log.println("LdapSecurityProvider: No credentials found, "
                          + "falling back to anonymous authentication");
            }
            securityAuthentication = "none";
            password = null;
          } else if ( _acctname != null ) {
            securityPrincipal = new SecurityPrincipal( _acctname );
          }

        }
      }

      // The domain check runs only when account.canonicalForm is nonzero; a principal with a null
      // domain passes because isPossibleAuthority accepts null.
      int canonicalForm = (int)getPropertyAsLong(
            "account.canonicalForm", 0L );
      if ( canonicalForm != 0 &&
           securityPrincipal != null ) {
        if ( !isPossibleAuthority(securityPrincipal.getDomain()) ) {
          throw new SecurityProviderException(
                SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND,
                "SecurityProvider is not an authority for domain: "
                + securityPrincipal.getDomain() );
        }
      }

      if ( securityAuthentication.equals( "simple" ) ) {
        if ( password.length() == 0 ) {
          throw new SecurityProviderException(
                SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                "When using a \"simple\" bind, the password cannot be empty" );
        }
        String _acctname = securityPrincipal.getName();
        LdapAccount _acct = null;
        if ( securityPrincipal.getCanonicalForm() != 1 ) {
          String _disposition = (String)getProperty( "ldap.disposition" );
          if ( _disposition.startsWith( "ADS" ) ) {
            _acct = (LdapAccount)getAccount(
                  _acctname, new String[]{"sAMAccountName"} );
            _acctname = _acct.getProperty("sAMAccountName")
                        + "@"
                        + getProperty("domain.dns.name");
          } else {
            _acct = (LdapAccount)getAccount(
                  _acctname, new String[]{"distinguishedName"} );
            _acctname = (String)_acct.getProperty("distinguishedName");
          }
          securityPrincipal = new SecurityPrincipal( _acctname );
        }
      }

    }

    // With flags.confidentiality absent, SASL-level protection stays in use; set to true, StartTLS
    // replaces it; set to false, neither is used.
    boolean useSaslConf = true;
    boolean useStartTls = false;
    if ( containsKey("flags.confidentiality") ) {
      if ( getFlag("confidentiality") ) {
        useSaslConf = false;
        useStartTls = true;
      } else {
        useSaslConf = false;
        useStartTls = false;
      }
    }

    // When SASL protection is off or the scheme is ldaps, the integrity and confidentiality flags
    // for the SASL layer are forced to false, and StartTLS is dropped for ldaps, which already
    // runs TLS.
    if ( !useSaslConf || scheme.equalsIgnoreCase("ldaps") ) {
      env.put( "ralroto.flags.integrity", "false" );
      env.put( "ralroto.flags.confidentiality", "false" );
      useStartTls = useStartTls && !useSaslConf && !scheme.equalsIgnoreCase("ldaps");
    }

    if ( LogStream.level >= 4 )
      log.println("LdapSecurityProvider: useStartTls=" + useStartTls
                  + ",SECURITY_AUTHENTICATION=" + securityAuthentication);

    int port = lurl.getPort();
    if ( port == 389 && scheme.equalsIgnoreCase("ldap") ) port = 0;
    if ( port == 636 && scheme.equalsIgnoreCase("ldaps") ) port = 0;

    // These defaults apply only when the properties did not already supply the JNDI key.
    if ( !env.containsKey( Context.INITIAL_CONTEXT_FACTORY ) ) {
      env.put( Context.INITIAL_CONTEXT_FACTORY,
               "com.sun.jndi.ldap.LdapCtxFactory" );
    }

    if ( !env.containsKey( "java.naming.ldap.derefAliases" ) )
      env.put( "java.naming.ldap.derefAliases", "never" );

    // Connections resolve host names through this provider's Dns (LdapSocket); ldaps runs TLS
    // over such a socket.
    if ( !env.containsKey( "java.naming.ldap.factory.socket" ) )
      env.put( "java.naming.ldap.factory.socket", scheme.equalsIgnoreCase("ldaps") ?
               "ralroto.ldap.StartTlsSocketFactory" : "ralroto.ldap.LdapSocket$Factory" );

    // Builds the space-separated list JNDI uses to return values as byte arrays: every defined
    // attribute whose type is binary or whose conversion is one of the four _X_BINARY conversions.
    // Two such definitions a and b give "a b" once substring(1) drops the leading space.
    if ( !env.containsKey( "java.naming.ldap.attributes.binary" ) ) {
      String battrs = "";
      HashMap attrdefs = (HashMap)getProperty("ldap.attributes.definitions");
      for ( Iterator diter = attrdefs.entrySet().iterator();
            diter.hasNext(); ) {
        Map.Entry e = (Map.Entry)diter.next();
        LdapAttrDef def = (LdapAttrDef)e.getValue();
        boolean isBinary = def.type == LdapAttrDef.TYPE_BINARY;
        switch ( def.conv ) {
          case LdapAttrDef.CONV_STRING_X_BINARY:
          case LdapAttrDef.CONV_BASE64_X_BINARY:
          case LdapAttrDef.CONV_SID_X_BINARY:
          case LdapAttrDef.CONV_HEXSTRING_X_BINARY:
            isBinary = true;
            break;
        }
        if ( isBinary ) {
          battrs = battrs + ' ' + e.getKey();
        }
      }
      if ( battrs.length() > 0 ) {
        env.put( "java.naming.ldap.attributes.binary", battrs.substring(1) );
      }
    }

    // The outer loop runs once, or again after a site-less retry; it ends only by returning a
    // context or throwing.
    String[] names = null;
    int nameIndex = 0;
    Exception lastFailure = null;

    String name = null;
    boolean retryNoSites;
    do {

      retryNoSites = false;
      nameIndex = 0;
      // A dotted IP in bindstr.host is the only candidate; otherwise the candidates come from
      // authority.dns.names.
      names = new String[]{ name = (String)getProperty("bindstr.host") };

      boolean isDotQuadIP = isDotQuadIP( name );

      if ( !isDotQuadIP ) {
        names = null;
        try {
          // When an earlier bind stored authority.dns.name, its position becomes nameIndex so that
          // host is tried first: with names [h1, h2, h3] and h2 stored, the order is h2, h3, h1.
          names = (String[])getProperty("authority.dns.names");
          name = (String)get("authority.dns.name");
          if ( name != null ) {
            for ( int ii=0; ii<names.length; ii++ ) {
              if ( names[ii].equalsIgnoreCase(name) ) {
                nameIndex = ii;
                break;
              }
            }
            name = null;
          }
        } catch ( SecurityProviderException spe ) {
          // If the host lookup fails, it is retried without dns.site, but only when capability
          // CAP_SITES is set and a site is configured. Otherwise the failure propagates unchanged.
          final long dcaps = getPropertyAsLong(
                "dns.server.capabilities", 0L );
          if (
                (dcaps & Dns.CAP_SITES) == Dns.CAP_SITES &&
                containsKey("dns.site") ) {
            if ( LogStream.level >= 2 ) {
              if ( LogStream.level >= 3 )
                spe.printStackTrace( log );
              log.println("LdapSecurityProvider: Failed to retrieve names, "
                          + "retrying SRV lookup with no dns.site");
            }
            retryNoSites = true;
          } else {
            throw spe;
          }
        }
      }

      if ( names != null ) {
        InitialLdapContext ctx = null;

        // JCAProvider is added at most once per JVM, when no "Ralroto" provider is registered yet.
        if ( Security.getProvider("Ralroto") == null ) {
          Security.addProvider( new JCAProvider() );
          if ( LogStream.level >= 3 )
            log.println("LdapSecurityProvider: Installed "
                        + "ralroto.security.JCAProvider for NTLMSSP SASL "
                        + "client");
        }

        for ( int ii=0; ii<names.length; ii++ ) {

          try {

            name = names[(ii+nameIndex)%names.length];
            String url = scheme + "://" + name;
            if ( port > 0 ) url = url + ':' + port;
            env.put( Context.PROVIDER_URL, url );

            ctx = createInitialLdapContext( env, null );

            // Bind settings by mechanism: none follows referrals unless REFERRAL is configured,
            // simple sets principal and credentials, GSSAPI adds nothing, and any other mechanism
            // gets account name and password under ralroto. keys plus a default target SPN.
            if ( securityAuthentication.equals("none") ) {
              if ( !env.containsKey( Context.REFERRAL ) )
                ctx.addToEnvironment( Context.REFERRAL, "follow" );
            } else if ( securityAuthentication.equals("simple") ) {
              ctx.addToEnvironment( Context.SECURITY_PRINCIPAL,
                                    securityPrincipal.getName() );
              ctx.addToEnvironment( Context.SECURITY_CREDENTIALS,
                                    password );
            } else if ( securityAuthentication.equals("GSSAPI") ) {
            } else {
              // we need to use the SASL variant and supply the acctname and password
              ctx.addToEnvironment( "ralroto.service.acctname",
                                    securityPrincipal.getName() );
              ctx.addToEnvironment( passwordPropertyName,
                                    password );
              if ( targetSpn == null ) {
                ctx.addToEnvironment( "ralroto.targetSpn", "ldap/" + name );
              }
            }

            // authenticate passes true when ldap.authenticate.setcredential is set, so the bound
            // user's name and password become the service properties for later reconnects.
            if ( overwriteServiceProperties ) {
              setProperty( "service.acctname",
                           securityPrincipal.getName() );
              // substring(8) strips the "ralroto." prefix, which is 8 characters. This gives
              // "service.password" or "service.password.encrypted".
              setProperty( passwordPropertyName.substring( 8 ),
                           password );
            }

            ctx.addToEnvironment( Context.SECURITY_AUTHENTICATION,
                                  securityAuthentication );

            if ( LogStream.level >= 4 ) {
              log.println(
                        "LdapSecurityProvider: securityAuthentication="
                        + securityAuthentication
                        + ",securityPrincipal=" + securityPrincipal
                        + ",cred=" + cred );
            }

            // Remembers the host that worked; later calls start from it and
            // getProperty("authority.dns.name") returns it.
            put( "authority.dns.name", name );

            if ( LogStream.level >= 4 ) {
              // Both the service password and the bind password are masked before the environment
              // is logged.
              String estr = ctx.getEnvironment().toString();
              String pass = (String)getProperty("service.password",null);
              if ( pass != null ) {
                estr = estr.replace(pass,"********");
              }
              if ( password != null && password.length() > 0 ) {
                estr = estr.replace(password,"********");
              }
              log.println(
                    "LdapSecurityProvider: Context created: "
                    + estr );
            }

            return ctx;

          } catch ( AuthenticationException ae ) {
            // The deepest cause's message is used; a positive status parsed from it is prefixed
            // with its identifier, and the failure is reported as invalid credentials.
            String msg = null;
            Throwable t = ae;
            do {
              msg = t.getMessage();
            } while ( (t = t.getCause()) != null );
            int status = LdapException.parseJndiStatus( msg );
            if ( status > 0 )
              msg = LdapException.getIdent(status) + ": " + msg;
            lastFailure = new SecurityProviderException(
                  SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                  msg, ae );
          } catch ( NamingException ne ) {
            lastFailure = ne;
          } catch ( Exception e ) {
            lastFailure = e;
          } finally {
            // Every failure is logged at level 3; failures on all but the last candidate are
            // cleared so the loop goes on. After the last candidate of a DNS-derived list fails, a
            // site-less retry is flagged when the capabilities include CAP_SITES and dns.site is
            // set.
            if ( lastFailure != null ) {
              if ( LogStream.level >= 3 )
                lastFailure.printStackTrace( log );
              // The last host's failure is kept for the caller.
              if ( ii < names.length - 1 ) lastFailure = null;
              if ( !isDotQuadIP && ii == names.length - 1 ) {
                final long dcaps = getPropertyAsLong(
                      "dns.server.capabilities", 0L );
                if (
                      (dcaps & Dns.CAP_SITES) == Dns.CAP_SITES &&
                      containsKey("dns.site") ) {
                  if ( LogStream.level >= 2 ) {
                    log.println("LdapSecurityProvider: Failed to connect with "
                                + "any servers, retrying SRV lookup with no "
                                + "dns.site");
                  }
                  retryNoSites = true;
                }
              }
            }
          }

          // Reached only after a failure, since success returned inside the try; the failed
          // context is closed before the next candidate.
          destroyLdapContext( ctx );

        }
      }

      // Without a retry, the last failure is rethrown as is if it is a SecurityProviderException,
      // wrapped in LdapException if it is a NamingException, and wrapped generically otherwise; no
      // recorded failure throws without a cause.
      if ( !retryNoSites ) {
        if ( lastFailure != null ) {
          if ( lastFailure instanceof SecurityProviderException ) {
            throw (SecurityProviderException)lastFailure;
          }
          if ( lastFailure instanceof NamingException ) {
            throw new LdapException( "Bind failed", (NamingException)lastFailure );
          }
          throw new SecurityProviderException(
                0,
                "Failed to bind server", lastFailure );
        } else {
          throw new SecurityProviderException(
                0,
                "Failed to bind server" );
        }
      }

      // Before retrying, the bit with value 4 is cleared in the stored capabilities, written back
      // as 0x plus hex, and the cached authority.dns.names is removed so it is not reused on the
      // next pass.
      final long dcaps = getPropertyAsLong(
            "dns.server.capabilities", 0L );
      setProperty( "dns.server.capabilities",
                   "0x" + Hexdump.toHexString(
                          dcaps & ~4L,
                          8 ) );
      remove( "authority.dns.names" );

    } while ( true );

  }

  /**
   * Binds once with the service settings (null credential, no overwrite) and caches the context
   * for searches and entry reads until dispose or authenticate clears it.
   */
  InitialLdapContext getLdapContext() throws SecurityProviderException {
    if ( ldapContext == null ) {
      ldapContext = createLdapContext( null, false );
    }
    return ldapContext;
  }

  /**
   * Keys must be Strings. A plain HashMap stored under ldap.attributes.definitions is wrapped in
   * an AttrDefMap, so readers always get that type.
   */
  @Override
  public Object put( Object name, Object value ) {
    String _key = (String)name;
    if ( _key.equals("ldap.attributes.definitions") &&
         !(value instanceof LdapAttrDef.AttrDefMap) ) {
      value = new LdapAttrDef.AttrDefMap( (HashMap)value );
    }
    return super.put( _key, value );
  }

  @Override
  public Object getProperty( String name, Object def )
    throws SecurityProviderException {

    // For RFC dispositions with no capability setting, capability value 1 is stored as a
    // 0x-prefixed hex string the first time it is asked for, so the write happens only once.
    if (
          name.equals("dns.server.capabilities") &&
          !containsKey("dns.server.capabilities") ) {
      final String disposition = (String)getProperty(
            "ldap.disposition", null );
      if ( disposition != null && disposition.startsWith("RFC") ) {
        setProperty( name, "0x" + Hexdump.toHexString( 0x01L, 4 ) );
      }
    }

    // NO_PROPERTY separates an absent key from one stored as null; only absent keys get the
    // derived values below.
    Object ret = super.getProperty( name, NO_PROPERTY );

    if ( ret == NO_PROPERTY ) {

      // The disposition defaults to ADS2003, and ldap.context returns the shared context without
      // storing it as a property.
      if ( name.equals("ldap.disposition") ) {
        return "ADS2003";
      } else if ( name.equals("ldap.context") ) {
        return getLdapContext();
      } else if ( name.equals("authority.dns.name") ) {
        // Ensures a bind has happened; the bind stores the host it reached with put, which is read
        // back here.
        getLdapContext();
        ret = (String)get("authority.dns.name");
      } else if ( name.equals("ldap.base") ) {
        // Missing or RootDSE means the empty base; DefaultNamingContext is resolved once over an
        // anonymous bind and cached under ldap.base; any other text is used as given.
        ret = super.getProperty( "bindstr.base", NO_PROPERTY );
        if ( ret == NO_PROPERTY || "RootDSE".equalsIgnoreCase((String)ret) ) {
          ret = "";
        } else if ( "DefaultNamingContext".equalsIgnoreCase((String)ret) ) {
          ret = null;
          if ( LogStream.level >= 4 )
            log.println("LdapSecurityProvider: "
                        + "Resolving DefaultNamingContext");
          InitialLdapContext ctx = createLdapContext(
                anonymousPasswordCredential, false );
          try {
            Attributes attrs = ctx.getAttributes(
                  ctx.getNameInNamespace(),
                  new String[]{"defaultNamingContext"} );
            if ( attrs != null ) {
              Attribute attr = attrs.get( "defaultNamingContext" );
              if ( attr != null ) {
                // The string form of the attribute begins with its ID and ": ", 22 characters for
                // defaultNamingContext, so substring(22) keeps the value.
                ret = attr.toString().substring( 22 );
                if ( LogStream.level >= 4 )
                  log.println("LdapSecurityProvider: Successfully resolved "
                              + "DefaultNamingContext: " + ret);
                put( name, ret );
              }
            }
          } catch ( NamingException ne ) {
            throw new LdapException(
                  "Failed to retrieve defaultNamingContext", ne );
          } finally {
            destroyLdapContext( ctx );
          }
          if ( ret == null ) {
            throw new SecurityProviderException(
                  0,
                  "Failed to retrieve defaultNamingContext" );
          }
        }
      } else if ( name.equals("ldap.attributes.definitions") ) {
        // RFC dispositions select RFC definitions and all others the ADS ones; the
        // DEFAULT_ATTRIBUTE_DEFINITIONS sentinel returns the shared map, null or NO_PROPERTY a new
        // getDefaults result, and any other default is returned by the final fallback.
        final String disposition = (String)getProperty( "ldap.disposition" );
        if ( disposition != null && disposition.startsWith("RFC") ) {
          if ( def == DEFAULT_ATTRIBUTE_DEFINITIONS ) {
            ret = DEFAULT_ATTRIBUTE_DEFINITIONS_RFC;
          } else if ( def == null || def == NO_PROPERTY ) {
            ret = LdapAttrDef.getDefaults( "RFC" );
          }
        } else {
          if ( def == DEFAULT_ATTRIBUTE_DEFINITIONS ) {
            ret = DEFAULT_ATTRIBUTE_DEFINITIONS_ADS;
          } else if ( def == null || def == NO_PROPERTY ) {
            ret = LdapAttrDef.getDefaults( "ADS" );
          }
        }
      } else if ( name.equals("ldap.attributes.date.format") ) {
        ret = DEFAULT_DATE_FORMAT;
      } else if ( name.equals("ldap.account.filter") ) {
        // For RFC this gives "(&(objectClass=posixAccount)(uid=%s))"; getAccount0 fills %s with
        // String.format.
        String aname = (String)getProperty("ldap.account.attrname");
        ret = "(&(objectClass=posixAccount)(" + aname + "=%s))";
      } else if ( name.equals("ldap.account.attrname") ) {
        String disposition = (String)getProperty( "ldap.disposition" );
        // ADS dispositions look accounts up by sAMAccountName, all others by uid.
        ret = disposition.startsWith( "ADS" ) ? "sAMAccountName" : "uid";
      }

    }

    // A name with no stored value and no derivation returns the caller's default.
    if ( ret == NO_PROPERTY ) ret = def;

    return ret;
  }

  /**
   * Turns each SearchResult into an LdapEntry bound to the provider; a failure reading the next
   * result is logged at level 1 and yields null instead of throwing, so callers may see null
   * elements.
   */
  class EntryIterator<E> implements Iterator<E> {

    LdapSecurityProvider provider;
    NamingEnumeration ne;

    EntryIterator( LdapSecurityProvider provider, NamingEnumeration ne ) {
      this.provider = provider;
      this.ne = ne;
    }

    public boolean hasNext() {
      return ne.hasMoreElements();
    }

    @SuppressWarnings("unchecked")
    public E next() {
      try {
        final SearchResult result = (SearchResult)ne.next();
        return (E)new LdapEntry(
              provider,
              result.getNameInNamespace(),
              result.getAttributes() );
      } catch ( Exception e ) {
        if ( LogStream.level >= 1 )
          e.printStackTrace( log );
        return null;
      }
    }

    public void remove() {
      throw new RuntimeException("Not implemented");
    }

  }

  /**
   * List view over one search result: only iteration and toString work, and every other List
   * method throws RuntimeException. All iterators share one NamingEnumeration, so entries can be
   * walked only once, and toString consumes them too.
   */
  class EntryList<E> implements List<E> {

    LdapSecurityProvider provider;
    NamingEnumeration ne;

    EntryList( LdapSecurityProvider provider, NamingEnumeration ne ) {
      this.provider = provider;
      this.ne = ne;
    }

    public boolean add( E value ) { throw new RuntimeException("Not implemented"); }
    public boolean remove(Object o) { throw new RuntimeException("Not implemented"); }
    public int size() { throw new RuntimeException("Not implemented"); }
    public boolean isEmpty() { throw new RuntimeException("Not implemented"); }
    public boolean contains(Object o) { throw new RuntimeException("Not implemented"); }
    public Iterator<E> iterator() { return new EntryIterator<E>( provider, ne ); }
    public Object[] toArray() { throw new RuntimeException("Not implemented"); }
    public <T> T[] toArray(T[] a) { throw new RuntimeException("Not implemented"); }
    public boolean containsAll( java.util.Collection<?> c ) { throw new RuntimeException("Not implemented"); }
    public boolean addAll( java.util.Collection<? extends E> c ) { throw new RuntimeException("Not implemented"); }
    public boolean addAll( int index, java.util.Collection<? extends E> c ) { throw new RuntimeException("Not implemented"); }
    public boolean removeAll( java.util.Collection<?> c ) { throw new RuntimeException("Not implemented"); }
    public boolean retainAll( java.util.Collection<?> c ) { throw new RuntimeException("Not implemented"); }
    public void clear() { throw new RuntimeException("Not implemented"); }
    public boolean equals( Object o ) { throw new RuntimeException("Not implemented"); }
    public int hashCode() { throw new RuntimeException("Not implemented"); }
    public E get( int index ) { throw new RuntimeException("Not implemented"); }
    public E set( int index, E element ) { throw new RuntimeException("Not implemented"); }
    public void add( int index, E element ) { throw new RuntimeException("Not implemented"); }
    public E remove( int index ) { throw new RuntimeException("Not implemented"); }
    public int indexOf( Object o ) { throw new RuntimeException("Not implemented"); }
    public int lastIndexOf( Object o ) { throw new RuntimeException("Not implemented"); }
    public ListIterator<E> listIterator() { throw new RuntimeException("Not implemented"); }
    public ListIterator<E> listIterator( int index ) { throw new RuntimeException("Not implemented"); }
    public java.util.List<E> subList( int fromIndex, int toIndex ) { throw new RuntimeException("Not implemented"); }

    /**
     * Joins entries with ", ", then drops the first two characters and adds brackets; with no
     * entries the result is the empty string, not "[]".
     */
    public String toString() {
      String ret = "";
      for ( Iterator iter = iterator(); iter.hasNext(); ) {
        ret = ret + ", " + iter.next();
      }
      if ( ret.length() >= 2 ) {
        ret = '[' + ret.substring(2) + ']';
      }
      return ret;
    }

  }

  /**
   * Fills unset arguments before searching over the shared context: base from ldap.base,
   * attributes and filter from bindstr.url with (objectClass=*) as last resort, scope from the URL
   * when negative, and the count limit from ldap.search.maxcount, default 1000, when below 1.
   */
  private NamingEnumeration _search(
    String base, String[] attrs, String filter, int scope, long countlim )
    throws SecurityProviderException, NamingException {

    LdapUrl lurl = (LdapUrl)getProperty( "bindstr.url" );

    if ( base == null ) base = (String)getProperty( "ldap.base" );
    if ( attrs == null ) attrs = lurl.getAttributes();
    if ( filter == null ) filter = lurl.getFilter();
    if ( filter == null ) filter = "(objectClass=*)";
    if ( scope < 0 ) scope = lurl.getScope();
    if ( countlim < 1 )
      countlim = getPropertyAsLong("ldap.search.maxcount", 1000L);

    // The time limit is ldap.search.timeout in milliseconds, default 60000; Account.ALL_ATTRS
    // becomes null, which JNDI reads as all attributes, and neither objects nor link dereferencing
    // are requested.
    final SearchControls ctls = new SearchControls(
          scope, countlim, (int)getPropertyAsLong("ldap.search.timeout", 60000L),
          attrs == Account.ALL_ATTRS ? null : attrs,
          false, false );

    if ( LogStream.level >= 4 ) {
      log.println("LdapSecurityProvider: Searching "
                  + base + " with filter " + filter);
    }

    return getLdapContext().search( base, filter, ctls );
  }

  /**
   * Searches with every default from _search and returns a lazy EntryList; NamingException is
   * rewrapped as LdapException with the same message.
   */
  public List search( String[] attrs, String filter )
    throws SecurityProviderException {
    try {
      final NamingEnumeration result = _search( null, attrs, filter, -1, 0 );
      return new EntryList( this, result );
    } catch ( NamingException ne ) {
      throw new LdapException( ne.getMessage(), ne );
    }
  }

  /**
   * True when any requested attribute is defined with FLAG_CONSTRUCTED; each requested name needs
   * a definition because def is dereferenced, and null attrs give false.
   */
  private boolean isAttrsConstructed( String[] attrs )
    throws SecurityProviderException {
    if ( attrs != null ) {
      HashMap attrdefs = (HashMap)getProperty("ldap.attributes.definitions");
      for ( int ii=0; ii<attrs.length; ii++ ) {
        LdapAttrDef def = (LdapAttrDef)attrdefs.get(attrs[ii]);
        if ( (def.flags & LdapAttrDef.FLAG_CONSTRUCTED) != 0 ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Subtree search limited to one result: the first match is returned, the enumeration is always
   * closed, and no match throws account-not-found or entry-not-found depending on isAccount.
   */
  private SearchResult _searchLdapEntry(
    String name, String filter, String[] attrs, boolean isAccount )
    throws NamingException, SecurityProviderException {
    final NamingEnumeration result = _search( null, attrs, filter,
                                              SearchControls.SUBTREE_SCOPE, 1L );
    try {
      if ( result.hasMoreElements() ) {
        return (SearchResult)result.next();
      } else if ( isAccount ) {
        throw new SecurityProviderException(
              SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND,
              "Account not found: " + name );
      } else {
        throw new SecurityProviderException(
              SecurityProviderException.STATUS_ENTRY_NOT_FOUND,
              "Entry not found: " + name );
      }
    } finally {
      result.close();
    }
  }

  /**
   * Reads one entry named by a DN, by an RDN under the base, or, when a filter is given, by any
   * other name, and wraps it as LdapAccount or LdapEntry. A parsable name is read directly,
   * ignoring the filter; otherwise the filter drives a search.
   */
  LdapEntry getLdapEntry(
    String name, String filter, String[] attrs, boolean isAccount )
    throws SecurityProviderException {
    if ( name == null ) {
      throw new SecurityProviderException(
            0,
            "Name cannot be null" );
    }
    try {
      String distinguishedName = null;
      Attributes _attrs = null;

      ArrayList keys = new ArrayList();
      ArrayList vals = new ArrayList();
      // A blank name reads the context's own entry with DN "", and a parsable name is rebuilt in
      // canonical form.
      if ( name.trim().length() == 0 ) {
        distinguishedName = "";
      } else if ( parseDn( name, keys, vals ) ) {
        distinguishedName = "";
        final int size = keys.size();
        for ( int ii=0; ii<size; ii++ ) {
          distinguishedName = distinguishedName + ','
                              + keys.get(ii) + '=' + vals.get(ii);
        }
        distinguishedName = distinguishedName.substring(1);
        if ( vals.size() == 1 ) {
          // a single RDN is taken relative to the base
          String base = (String)getProperty( "ldap.base" );
          // The base is appended unless the RDN already ends with it, compared ignoring case:
          // "cn=Joe" with base "dc=ex,dc=com" becomes "cn=Joe,dc=ex,dc=com", and an empty base
          // leaves the RDN unchanged.
          int bn = base.length();
          int dn = distinguishedName.length();
          if ( dn < bn || !distinguishedName.regionMatches(
                              true, dn-bn, base, 0, bn ) ) {
            distinguishedName += ',' + base;
          }
        }
      } else if ( filter == null ) {
        throw new SecurityProviderException(
              0,
              "Entry key must be DN or RDN relative to base supplied in bindstr" );
      }

      // A filtered lookup that asks for constructed attributes first searches for the DN alone,
      // then reads the attributes from that DN with getAttributes.
      if ( distinguishedName == null && isAttrsConstructed( attrs ) ) {
        final SearchResult entry = _searchLdapEntry(
              name, filter,
              new String[]{"distinguishedName"},
              isAccount );
        distinguishedName = entry.getNameInNamespace();
      }

      if ( distinguishedName != null ) {
        _attrs = getLdapContext().getAttributes( distinguishedName,
              attrs == Account.ALL_ATTRS ? null : attrs );
      } else {
        final SearchResult entry = _searchLdapEntry( name, filter, attrs, isAccount );
        distinguishedName = entry.getNameInNamespace();
        _attrs = entry.getAttributes();
      }

      return isAccount
            ? new LdapAccount( this, distinguishedName, _attrs )
            : new LdapEntry( this, distinguishedName, _attrs );
    } catch ( NamingException ne ) {
      throw new LdapException( "Failed to retrieve entry: " + name, ne );
    }
  }

  /**
   * Keys must be Strings; the entry is returned as a plain LdapEntry, not an account.
   */
  public Map getEntry( Object key, String[] attrs )
    throws SecurityProviderException {
    return getLdapEntry( (String)key, null, attrs, false );
  }

  /**
   * A null domain always counts as in scope; otherwise it must equal domain.dns.name or
   * domain.netbios.name ignoring case, and with neither configured the answer is false.
   */
  boolean isPossibleAuthority( String name )
    throws SecurityProviderException {
    if ( name == null ) return true;
    String dname = (String)getProperty(
          "domain.dns.name", null );
    String nname = (String)getProperty(
          "domain.netbios.name", null );
    if ( name.equalsIgnoreCase( dname ) ) {
      return true;
    }
    if ( name.equalsIgnoreCase( nname ) ) {
      return true;
    }
    return false;
  }

  /**
   * Runs License.check on the found entry's DN; any exception from it is logged and rethrown as
   * SecurityProviderException with the same message and cause. A null lookup result skips the
   * check.
   */
  @Override
  public Account getAccount( String acctname, String[] attrs )
    throws SecurityProviderException {
    LdapEntry acct = getAccount0( acctname, attrs );
    if ( acct == null ) return null;
    try {
      License.check( acct.distinguishedName, 0 );
    } catch ( Exception e ) {
      e.printStackTrace( log );
      SecurityProviderException spe = new SecurityProviderException(
            0, e.getMessage() );
      spe.initCause( e );
      throw spe;
    }
    return (Account)acct;
  }

  /**
   * Resolves an account name to an entry. Null name with null attrs returns the cached account;
   * null name with attributes re-reads the cached account by its own account-name value. ADS
   * dispositions read DNs directly, try userPrincipalName for form 4, and otherwise search
   * sAMAccountName by the user part; other dispositions read DNs directly and otherwise fill
   * ldap.account.filter.
   */
  private LdapEntry getAccount0( String acctname, String[] attrs )
    throws SecurityProviderException {

    if ( account == null && acctname == null ) return null;
    if ( acctname == null && attrs == null ) return account;

    if ( LogStream.level >= 4 )
      log.println("LdapSecurityProvider: getAccount: " + acctname);

    String disposition = (String)getProperty("ldap.disposition");
    SecurityPrincipal p = null;
    int securityPrincipalCanonicalForm = 0;

    String filter = null;
    if ( disposition.startsWith("ADS") ) {
      if ( acctname == null ) {
        acctname = (String)account.get("sAMAccountName");
      }
      p = new SecurityPrincipal( acctname );
      securityPrincipalCanonicalForm = p.getCanonicalForm();
      if ( attrs == null ) attrs = DEFAULT_ATTRIBUTES_ADS;
      if ( securityPrincipalCanonicalForm == 1 ) {
        return getLdapEntry( acctname, null, attrs, true );
      } else if ( securityPrincipalCanonicalForm == 2 ) {
        filter = "(&" +
               "(objectClass=user)" +
               "(sAMAccountName=" + escapeFilterValue(p.getName()) + ")" +
               ")";
      } else if ( securityPrincipalCanonicalForm == 4 ) {
        // Only not-found is swallowed here, falling through to the sAMAccountName search; any
        // other error propagates.
        try {
          filter = "(&" +
                 "(objectClass=user)" +
                 "(userPrincipalName=" + escapeFilterValue(p.getName()) + ")" +
                 ")";
          return getLdapEntry( p.getName(), filter, attrs, true );
        } catch ( SecurityProviderException spe ) {
          if ( spe.getCode() != SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND )
            throw spe;
        }
        filter = null;
      }
      // Names outside this provider's domains fail as not found before any search is sent.
      if ( !isPossibleAuthority(p.getDomain()) ) {
        throw new SecurityProviderException(
              SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND,
              "SecurityProvider is not an authority for domain: "
              + p.getDomain() );
      }
      filter = "(&" +
             "(objectClass=user)" +
             "(sAMAccountName=" + escapeFilterValue(p.getUsername()) + ")" +
             ")";
    } else {
      if ( acctname == null ) {
        String attrname = (String)getProperty("ldap.account.attrname");
        acctname = (String)account.get( attrname, DEFSSV );
      }
      p = new SecurityPrincipal( acctname );
      securityPrincipalCanonicalForm = p.getCanonicalForm();
      if ( attrs == null ) attrs = DEFAULT_ATTRIBUTES_RFC;
      if ( securityPrincipalCanonicalForm == 1 ) {
        return getLdapEntry( acctname, null, attrs, true );
      }
      // account.canonicalForm 0 skips the domain check and matches the full principal string; any
      // other value checks the domain and matches only the user part, so uid "alice" gives
      // "(&(objectClass=posixAccount)(uid=alice))".
      int canonicalForm = (int)getPropertyAsLong(
            "account.canonicalForm", 0L );
      if ( canonicalForm != 0 &&
           !isPossibleAuthority(p.getDomain()) ) {
        throw new SecurityProviderException(
              SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND,
              "SecurityProvider is not an authority for domain: "
              + p.getDomain() );
      }
      filter = (String)getProperty("ldap.account.filter");
      String uname = canonicalForm == 0 ?
            p.toString() : p.getUsername();
      filter = String.format(
            filter, escapeFilterValue( uname ) );
    }

    return getLdapEntry( p.getName(), filter, attrs, true );
  }

  /**
   * Binds with the user's password and, on success, loads the account through that bind and sets
   * identity by account.canonicalForm; only PasswordCredential is accepted.
   */
  @Override
  public void authenticate( Object credential ) throws SecurityProviderException {

    if ( credential instanceof PasswordCredential ) {

      PasswordCredential passwordCredential = (PasswordCredential)credential;
      // The current service name and password are saved so a failed attempt can restore them when
      // setcredential made createLdapContext overwrite them.
      String serviceAcctname = (String)getProperty("service.acctname",null);
      String servicePassword = (String)getProperty("service.password",null);
      boolean setcredential = getProperty("ldap.authenticate.setcredential","").equals("true");

      try {

        InitialLdapContext ctx = createLdapContext( passwordCredential, setcredential );

        // The user's context replaces the shared one before getAccount, so the account is read
        // over the user's bind.
        destroyLdapContext( ldapContext );
        ldapContext = ctx;

        String acctname = passwordCredential.getSecurityPrincipal().getName();
        account = (LdapAccount)getAccount( acctname, null );

        if ( LogStream.level >= 4 )
          log.println("LdapSecurityProvider: authenticate: " + account);

        int canonicalForm = (int)getPropertyAsLong(
              "account.canonicalForm",
              0L );
        if (
              canonicalForm == 0 ||
              (
                canonicalForm == 4 &&
                acctname.indexOf('@') >= 0
              )
           ) {
          identity = acctname;
        } else {
          String disposition = (String)getProperty( "ldap.disposition" );
          String uname = (String)account.get(
                getProperty("ldap.account.attrname"), DEFSSV );

          if ( canonicalForm == 1 ) {
            identity = (String)account.getProperty("distinguishedName");
          } else if ( canonicalForm == 2 ) {
            identity = uname;
          } else if ( canonicalForm == 3 ) {
            identity = getProperty( "domain.netbios.name" )
                  + "\\" + uname;
          } else if ( canonicalForm == 4 ) {
            identity = uname
                  + '@' + getProperty( "domain.dns.name" );
          } else {
            throw new SecurityProviderException(
                  0,
                  "Unsupported account name canonical form: "
                  + canonicalForm );
          }
        }
      } catch ( SecurityProviderException spe ) {

        // Any failure closes and clears the user's context so the next getLdapContext rebinds, and
        // restores the saved service properties if they were overwritten.
        destroyLdapContext( ldapContext );
        ldapContext = null;

        if (setcredential) {
          setProperty( "service.acctname", serviceAcctname );
          setProperty( "service.password", servicePassword );
        }
        // An LDAP invalid-credentials error is reported as STATUS_INVALID_CREDENTIALS with a
        // generic message; other errors propagate unchanged.
        if ( spe instanceof LdapException &&
             spe.getCode() == LdapException.LDAP_INVALID_CREDENTIALS ) {
          if ( LogStream.level >= 4 )
            spe.printStackTrace( log );
          throw new SecurityProviderException(
                SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                "Invalid credentials: " + credential );
        }
        throw spe;
      } finally {
        // Without setcredential the user's context lives only for this call and later operations
        // rebind with the service settings; with it, the context and the overwritten service
        // properties are kept.
        if ( !setcredential ) {
          destroyLdapContext( ldapContext );
          ldapContext = null;
        }
      }

      return;
    }

    // Any other credential type, null included, is rejected.
    throw new SecurityProviderException(
          0,
          "Unsupported credential type" );
  }

}
