package ralroto.ntlm;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import ralroto.dcerpc.msrpc.netlogon;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.ldap.LdapSecurityProvider;
import ralroto.security.Account;
import ralroto.security.Domain;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;
import ralroto.util.RC4;
import ralroto.util.SID;

/**
 *  NTLM implementation of RALROTO's SecurityProvider: an NTLMSSP acceptor whose
 *  logons are validated by a domain controller over NETLOGON, an NTLMSSP
 *  initiator and NTLMSSP session security.
 *
 *  @see        ralroto.security.SecurityProvider
 *  @see        Netlogon
 */
public class NtlmSecurityProvider extends SecurityProvider implements NtlmConstants {

  /**
   * The properties a Netlogon instance reads; instances are shared by these values.
   */
  static final String[] NETLOGON_KEYS = {
        "bindstr", "service.acctname", "service.password", "localhost.netbios.name",
        "domain.trust.cache.values", "domain.trust.cache.expiration",
        "netlogon.useSecureChannel", "netlogon.useSealing",
        "msrpc.useNamedPipe", "msrpc.tcp.idleTimeout",
        "dns.servers", "dns.records.path", "dns.cache.ttl", "dns.site",
        "dns.jndifactory.classname", "dns.server.capabilities",
        "authority.dns.names.prefix", "authority.dns.names.resolve",
        "authority.dns.names.resolve.sld"
  };

  static CacheMap<Map,Netlogon> netlogons =
        new CacheMap<Map,Netlogon>("NETLOGON: instances", 14400, 3600);

  static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Milliseconds between 1601-01-01 and 1970-01-01.
   */
  static final long MILLIS_1601_TO_1970 = 11644473600000L;

  public NtlmSecurityProvider(Map properties) {
    super(properties);
    log = LogStream.getInstance();
    if ( !containsKey("flags.capabilities.accept.ntlmssp") ) {
      put( "flags.capabilities.accept.ntlmssp", "true" );
    }
    // An initiator asks for signing and sealing unless told not to (LdapSearch -x).
    if ( !containsKey("flags.integrity") ) put( "flags.integrity", "true" );
    if ( !containsKey("flags.confidentiality") ) put( "flags.confidentiality", "true" );
    if ( LogStream.level >= 4 ) {
      log.println("NtlmSecurityProvider: " + properties.get("service.acctname"));
    }
  }

  LogStream log = null;
  /**
   * Read by NtlmSessionSecurity; the exported session key once the context is complete.
   */
  byte[] sessionKey = null;
  NtlmAccount account = null;
  NtlmSessionSecurity outbound = null, inbound = null;

  // context state: 0 = no message yet, 1 = negotiate message sent or received
  int state = 0;
  byte[] negotiateMessage, challengeMessage;
  byte[] serverChallenge;
  NtlmsspAuthenticateMessage authenticateMessage = null;

  /**
   * Returns <code>value</code> itself when it is an acceptable name of the type given, else a
   * new string, the name with the offending characters replaced, as the text of the fault. Types:
   * 2 account and workstation names, 10 domain names, 31 target names (SPNs).
   */
  public static Object validate( Object value, int type ) {
    String str = (String)value;
    String bad;
    switch ( type ) {
      case 2:
        bad = "\"/\\[]:;|=,+*?<>";
        break;
      case 10:
        bad = "\"/\\[]:;|=,+*?<>@";
        break;
      case 31:
        bad = "${}";
        break;
      default:
        return value;
    }
    if ( str == null ) return value;
    int clen = str.length();
    for ( int ci = 0; ci < clen; ci++ ) {
      char ch = str.charAt( ci );
      // control characters and names longer than 256 characters are refused too
      if ( ch < 0x20 || ci == 256 || bad.indexOf( ch ) >= 0 ) {
        StringBuilder sb = new StringBuilder();
        for ( int si = 0; si < clen && si < 256; si++ ) {
          ch = str.charAt( si );
          sb.append( ch < 0x20 || bad.indexOf( ch ) >= 0 ? 'X' : ch );
        }
        return sb.toString();
      }
    }
    return value;
  }

  /**
   * NTOWFv1 (MS-NLMP 3.3.1): MD4 of the UTF-16LE password.
   */
  static byte[] nTOWFv1( String password ) {
    MD4 md4 = new MD4();
    md4.update( password.getBytes( StandardCharsets.UTF_16LE ) );
    return md4.digest();
  }

  /**
   * DESL (MS-NLMP 6): the 8 bytes of data encrypted with each 7-byte third of the key padded to
   * 21 bytes.
   */
  static byte[] desl( byte[] key, byte[] data ) {
    byte[] key21 = Arrays.copyOf( key, 21 );
    byte[] ret = new byte[24];
    for ( int ki = 0; ki < 3; ki++ ) {
      DES des = new DES( Cipher.ENCRYPT_MODE, Arrays.copyOfRange( key21, ki*7, ki*7 + 7 ) );
      des.doFinal( data, 0, 8, ret, ki*8 );
    }
    return ret;
  }

  /**
   * The NTLMv1 response (MS-NLMP 3.3.1): DESL(NTOWFv1(password), challenge).
   */
  static byte[] getNTLMResponse( String password, byte[] challenge ) {
    return desl( nTOWFv1( password ), challenge );
  }

  /**
   * The NTLMv1 response with extended session security (MS-NLMP 3.3.1): DESL over the first 8
   * bytes of MD5(serverChallenge, clientChallenge).
   */
  static byte[] getNTLM2Response( byte[] responseKeyNT, byte[] serverChallenge, byte[] clientChallenge ) {
    try {
      MessageDigest md5 = MessageDigest.getInstance( "MD5" );
      md5.update( serverChallenge, 0, 8 );
      md5.update( clientChallenge, 0, 8 );
      return desl( responseKeyNT, md5.digest() );
    } catch ( NoSuchAlgorithmException nsae ) {
      throw new IllegalStateException( nsae );
    }
  }

  /**
   * NTOWFv2 (MS-NLMP 3.3.2): HMAC_MD5 keyed by NTOWFv1 over the upper-cased user name followed
   * by the domain, both UTF-16LE.
   */
  static byte[] nTOWFv2( String domain, String username, String password ) {
    HMAC_MD5 hmac = new HMAC_MD5( nTOWFv1( password ) );
    hmac.update( ( username.toUpperCase() + ( domain == null ? "" : domain ) )
                 .getBytes( StandardCharsets.UTF_16LE ) );
    return hmac.digest();
  }

  /**
   * The NTLMv2 response (MS-NLMP 3.3.2): NTProofStr followed by temp, where temp is the
   * NTLMv2_CLIENT_CHALLENGE (versions 1, 1, the timestamp at 8, the client challenge at 16, the
   * AV pairs at 28, 4 zero bytes) and NTProofStr is HMAC_MD5(responseKeyNT, serverChallenge,
   * temp).
   */
  static byte[] getNTLMv2Response( byte[] responseKeyNT, byte[] serverChallenge,
                                   byte[] clientChallenge, long nanos1601, byte[] targetInfo ) {
    int tlen = targetInfo == null ? 0 : targetInfo.length;
    byte[] ret = new byte[16 + 28 + tlen + 4];
    ret[16] = 1;
    ret[17] = 1;
    ralroto.util.Encdec.enc_uint64le( nanos1601, ret, 24 );
    System.arraycopy( clientChallenge, 0, ret, 32, 8 );
    if ( tlen > 0 ) System.arraycopy( targetInfo, 0, ret, 44, tlen );
    HMAC_MD5 hmac = new HMAC_MD5( responseKeyNT );
    hmac.update( serverChallenge, 0, 8 );
    hmac.update( ret, 16, ret.length - 16 );
    System.arraycopy( hmac.digest(), 0, ret, 0, 16 );
    return ret;
  }

  static long currentTime1601() {
    return ( System.currentTimeMillis() + MILLIS_1601_TO_1970 ) * 10000L;
  }

  /**
   * The Netlogon instance for this provider's NETLOGON_KEYS values; the service password, kept
   * encrypted here, is handed over in clear because Netlogon reads it as a plain property.
   */
  Netlogon getNetlogon() throws SecurityProviderException {
    Map props = getFilteredProperties( this, NETLOGON_KEYS );
    props.put( "service.password", getProperty( "service.password" ) );
    props.put( "localhost.netbios.name", getProperty( "localhost.netbios.name" ) );
    synchronized ( netlogons ) {
      Netlogon nl = netlogons.get( props );
      if ( nl == null ) {
        nl = new Netlogon( (String)props.get("bindstr"), props );
        netlogons.put( props, nl );
      }
      return nl;
    }
  }

  void validate( NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct )
    throws SecurityProviderException {
    Netlogon nl = getNetlogon();
    try {
      // the secure channel credential chain allows one call at a time
      synchronized ( nl ) {
        nl.validate( resp, userSessionKey, acct );
      }
    } catch ( IOException ioe ) {
      throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
    }
  }

  @Override
  public Domain getDomain( String dname, String[] attrs ) throws SecurityProviderException {
    Netlogon nl = getNetlogon();
    Domain ret;
    try {
      synchronized ( nl ) {
        ret = nl.getDomainTrust( dname, netlogon.DS_DOMAIN_IN_FOREST | netlogon.DS_DOMAIN_DIRECT_OUTBOUND );
      }
    } catch ( IOException ioe ) {
      throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
    }
    if ( ret == null ) {
      throw new SecurityProviderException( SecurityProviderException.STATUS_DOMAIN_NOT_FOUND, "Domain not found: " + dname );
    }
    return ret;
  }

  @Override
  public Object getProperty( String name, Object def ) throws SecurityProviderException {
    Object ret = super.getProperty( name, NO_PROPERTY );
    if ( ret == NO_PROPERTY ) {
      if ( name.equals("localhost.netbios.name") ) {
        // A computer service account names this host; otherwise the host name is used.
        String acctname = (String)super.getProperty( "service.acctname", null );
        String uname = acctname == null ? null : new SecurityPrincipal( acctname ).getUsername();
        if ( uname != null && uname.endsWith("$") ) {
          ret = uname.substring( 0, uname.length() - 1 ).toUpperCase();
        } else {
          try {
            String hname = InetAddress.getLocalHost().getHostName();
            int di = hname.indexOf('.');
            ret = ( di > 0 ? hname.substring( 0, di ) : hname ).toUpperCase();
          } catch ( IOException ioe ) {
            ret = "LOCALHOST";
          }
        }
      } else if ( name.equals("localhost.dns.name") ) {
        ret = ((String)getProperty( "localhost.netbios.name" )).toLowerCase()
              + '.' + getProperty( "domain.dns.name" );
      } else if ( name.equals("domain.netbios.name") || name.equals("domain.dns.name") ) {
        // the primary domain of the service account
        ret = getDomain( "~", null ).get( name );
        if ( ret == null ) ret = NO_PROPERTY;
      }
    }
    if ( ret == NO_PROPERTY ) ret = def;
    return ret;
  }

  /**
   * The names of this host and its domain with the current time, as AV pairs of a challenge.
   */
  NtlmsspChallengeMessage newChallengeMessage( String nbDomainName ) throws SecurityProviderException {
    NtlmsspChallengeMessage msg = new NtlmsspChallengeMessage();
    msg.avNbDomainName = nbDomainName;
    msg.avDnsDomainName = (String)getProperty( "domain.dns.name" );
    msg.avNbComputerName = (String)getProperty( "localhost.netbios.name" );
    msg.avDnsComputerName = (String)getProperty( "localhost.dns.name" );
    msg.avTimestamp = currentTime1601();
    return msg;
  }

  /**
   * The identity in the form account.canonicalForm asks for: 0 the name as given, 2 the account
   * name, 3 NETBIOS\name, 4 name@dnsdomain.
   */
  String getCanonicalName( String given, NtlmAccount acct ) throws SecurityProviderException {
    int canonicalForm = (int)getPropertyAsLong( "account.canonicalForm", 0L );
    String uname = (String)acct.get( "sAMAccountName" );
    switch ( canonicalForm ) {
      case 0:
        return given;
      case 2:
        return uname;
      case 3:
        return acct.get( "domain.netbios.name" ) + "\\" + uname;
      case 4:
        return uname + '@' + acct.get( "domain.dns.name" );
    }
    throw new SecurityProviderException(
          0,
          "Unsupported account name canonical form: " + canonicalForm );
  }

  /**
   * Sets the exported session key from the key exchange key, decrypting the client's random
   * session key with RC4 when key exchange was negotiated, and installs signing and sealing when
   * they were negotiated.
   */
  void setSessionKey( byte[] keyExchangeKey, byte[] encryptedRandomSessionKey,
                      int flags, boolean isInitiator ) throws SecurityProviderException {
    sessionKey = keyExchangeKey;
    if ( ( flags & NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0 && encryptedRandomSessionKey != null ) {
      sessionKey = new byte[16];
      new RC4( keyExchangeKey ).update( encryptedRandomSessionKey, 0, 16, sessionKey, 0 );
    }
    // the flags now say what was negotiated, as SASL reports it for its QOP
    put( "flags.integrity", ( flags & ( NTLMSSP_NEGOTIATE_SIGN | NTLMSSP_NEGOTIATE_SEAL ) ) != 0 ? "true" : "false" );
    put( "flags.confidentiality", ( flags & NTLMSSP_NEGOTIATE_SEAL ) != 0 ? "true" : "false" );
    if ( ( flags & ( NTLMSSP_NEGOTIATE_SIGN | NTLMSSP_NEGOTIATE_SEAL ) ) != 0 ) {
      if ( ( flags & NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 ) {
        outbound = new NtlmSessionSecurity( this, isInitiator, flags );
        inbound = new NtlmSessionSecurity( this, !isInitiator, flags );
      } else {
        outbound = new NtlmSessionSecurity( this, flags );
        inbound = new NtlmSessionSecurity( this, flags );
      }
    }
  }

  @Override
  public byte[] acceptSecContext( byte[] token, int off, int len )
    throws SecurityProviderException {
    // messages are decoded from offset 0 of their own array
    byte[] msg = Arrays.copyOfRange( token, off, off + len );
    try {
      if ( state == 0 ) {
        NtlmsspNegotiateMessage nego = new NtlmsspNegotiateMessage();
        nego.decode( new ByteBuffer( msg, 0, len ) );
        negotiateMessage = msg;

        String nbDomainName = (String)getProperty( "domain.netbios.name" );
        NtlmsspChallengeMessage chal = newChallengeMessage( nbDomainName );
        chal.targetName = nbDomainName;
        chal.negotiateFlags = NTLMSSP_NEGOTIATE_UNICODE |
              NTLMSSP_NEGOTIATE_NTLM |
              NTLMSSP_TARGET_TYPE_DOMAIN |
              NTLMSSP_NEGOTIATE_TARGET_INFO |
              NTLMSSP_NEGOTIATE_VERSION |
              ( nego.negotiateFlags & ( NTLMSSP_REQUEST_TARGET |
                                        NTLMSSP_NEGOTIATE_SIGN |
                                        NTLMSSP_NEGOTIATE_SEAL |
                                        NTLMSSP_NEGOTIATE_ALWAYS_SIGN |
                                        NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY |
                                        NTLMSSP_NEGOTIATE_128 |
                                        NTLMSSP_NEGOTIATE_56 |
                                        NTLMSSP_NEGOTIATE_KEY_EXCH ) );
        serverChallenge = new byte[8];
        RANDOM.nextBytes( serverChallenge );
        chal.serverChallenge = serverChallenge;
        ByteBuffer bb = new ByteBuffer();
        chal.encode( bb );
        challengeMessage = bb.toByteArray();
        state = 1;
        return challengeMessage;
      }

      if ( state != 1 || isComplete ) {
        throw new SecurityProviderException( 0, "Invalid NTLMSSP context state" );
      }
      NtlmsspAuthenticateMessage auth = new NtlmsspAuthenticateMessage();
      auth.decode( new ByteBuffer( msg, 0, len ) );
      authenticateMessage = auth;
      // The target name and channel bindings the client put in its AV pairs, for
      // HttpSecurityService's binding checks.
      if ( auth.avTargetName != null ) put( "targetSpn", auth.avTargetName );
      if ( auth.avChannelBindings != null ) put( "channelBindings", auth.avChannelBindings );

      byte[] sessionNonce = null;
      if ( auth.ntChallengeResponse.length == 24 &&
           ( auth.negotiateFlags & NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 ) {
        // NTLM2 session response: server challenge followed by the client challenge
        sessionNonce = new byte[16];
        System.arraycopy( serverChallenge, 0, sessionNonce, 0, 8 );
        System.arraycopy( auth.lmChallengeResponse, 0, sessionNonce, 8, 8 );
      }
      NtlmResponse resp = new NtlmResponse( auth.domainName, auth.userName,
            serverChallenge, sessionNonce, auth.lmChallengeResponse,
            auth.ntChallengeResponse, auth.negotiateFlags );
      NtlmAccount acct = new NtlmAccount( this );
      byte[] userSessionKey = new byte[16];
      validate( resp, userSessionKey, acct );

      setSessionKey( userSessionKey, auth.encryptedRandomSessionKey, auth.negotiateFlags, false );
      if ( ( auth.avFlags & 2 ) != 0 ) {
        // MIC: HMAC_MD5 keyed by the session key over the three messages, MIC field zeroed
        byte[] mic = Arrays.copyOfRange( msg, 72, 88 );
        Arrays.fill( msg, 72, 88, (byte)0 );
        HMAC_MD5 hmac = new HMAC_MD5( sessionKey );
        hmac.update( negotiateMessage );
        hmac.update( challengeMessage );
        hmac.update( msg );
        if ( !Arrays.equals( mic, hmac.digest() ) ) {
          outbound = inbound = null;
          throw new SecurityProviderException( 0, "NTLMSSP MIC check failed" );
        }
      }
      account = acct;
      identity = getCanonicalName( auth.domainName.length() == 0 ?
            auth.userName : auth.domainName + "\\" + auth.userName, acct );
      isComplete = true;
      if ( LogStream.level >= 4 )
        log.println("NtlmSecurityProvider: acceptSecContext: " + identity);
      return null;
    } catch ( EncodingException ee ) {
      throw new SecurityProviderException( 0, "Invalid NTLMSSP message: " + ee.getMessage(), ee );
    }
  }

  @Override
  public byte[] initSecContext( byte[] token, int off, int len )
    throws SecurityProviderException {
    try {
      if ( state == 0 ) {
        NtlmsspNegotiateMessage nego = new NtlmsspNegotiateMessage();
        nego.negotiateFlags = NTLMSSP_NEGOTIATE_UNICODE |
              NTLMSSP_REQUEST_TARGET |
              NTLMSSP_NEGOTIATE_NTLM |
              NTLMSSP_NEGOTIATE_ALWAYS_SIGN |
              NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY |
              NTLMSSP_NEGOTIATE_VERSION |
              NTLMSSP_NEGOTIATE_128 |
              NTLMSSP_NEGOTIATE_56 |
              NTLMSSP_NEGOTIATE_KEY_EXCH;
        boolean conf = getFlag( "confidentiality" );
        if ( conf || getFlag( "integrity" ) ) nego.negotiateFlags |= NTLMSSP_NEGOTIATE_SIGN;
        if ( conf ) nego.negotiateFlags |= NTLMSSP_NEGOTIATE_SEAL;
        ByteBuffer bb = new ByteBuffer();
        nego.encode( bb );
        negotiateMessage = bb.toByteArray();
        state = 1;
        return negotiateMessage;
      }

      if ( state != 1 || isComplete ) {
        throw new SecurityProviderException( 0, "Invalid NTLMSSP context state" );
      }
      challengeMessage = Arrays.copyOfRange( token, off, off + len );
      NtlmsspChallengeMessage chal = new NtlmsspChallengeMessage();
      chal.decode( new ByteBuffer( challengeMessage, 0, len ) );

      String acctname = (String)getProperty( "service.acctname" );
      String password = (String)getProperty( "service.password" );
      if ( password == null ) {
        throw new SecurityProviderException( 0, "Property not set: service.password" );
      }
      SecurityPrincipal principal = new SecurityPrincipal( acctname );
      String domain = principal.getDomain();
      if ( domain == null || domain.equalsIgnoreCase( chal.avDnsDomainName ) ) {
        domain = chal.avNbDomainName;
      }
      int flags = chal.negotiateFlags;
      long timestamp = chal.avTimestamp;

      // The server's AV pairs, with the MIC flag (when it sent a timestamp), the channel
      // bindings and the target name added.
      if ( timestamp > 0L ) chal.avFlags |= 2;
      chal.avChannelBindings = (byte[])getProperty( "channelBindings", null );
      chal.avTargetName = (String)getProperty( "targetSpn", null );
      ByteBuffer tbb = new ByteBuffer();
      chal.encodeAvPairs( null, tbb );

      byte[] responseKeyNT = nTOWFv2( domain, principal.getUsername(), password );
      byte[] clientChallenge = new byte[8];
      RANDOM.nextBytes( clientChallenge );
      byte[] nt = getNTLMv2Response( responseKeyNT, chal.serverChallenge, clientChallenge,
            timestamp > 0L ? timestamp : currentTime1601(), tbb.toByteArray() );
      byte[] lm = new byte[24];
      if ( timestamp == 0L ) {
        // LMv2: HMAC_MD5 over both challenges, then the client challenge
        HMAC_MD5 hmac = new HMAC_MD5( responseKeyNT );
        hmac.update( chal.serverChallenge, 0, 8 );
        hmac.update( clientChallenge );
        System.arraycopy( hmac.digest(), 0, lm, 0, 16 );
        System.arraycopy( clientChallenge, 0, lm, 16, 8 );
      }
      HMAC_MD5 hmac = new HMAC_MD5( responseKeyNT );
      hmac.update( nt, 0, 16 );
      byte[] sessionBaseKey = hmac.digest();

      NtlmsspAuthenticateMessage auth = new NtlmsspAuthenticateMessage();
      auth.negotiateFlags = flags;
      auth.domainName = domain;
      auth.userName = principal.getUsername();
      auth.workstation = (String)getProperty( "localhost.netbios.name" );
      auth.lmChallengeResponse = lm;
      auth.ntChallengeResponse = nt;
      auth.avTimestamp = timestamp;
      byte[] exportedSessionKey = sessionBaseKey;
      if ( ( flags & NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0 ) {
        exportedSessionKey = new byte[16];
        RANDOM.nextBytes( exportedSessionKey );
        auth.encryptedRandomSessionKey = new byte[16];
        new RC4( sessionBaseKey ).update( exportedSessionKey, 0, 16, auth.encryptedRandomSessionKey, 0 );
      }
      ByteBuffer bb = new ByteBuffer();
      auth.encode( bb );
      byte[] ret = bb.toByteArray();
      if ( timestamp > 0L ) {
        hmac = new HMAC_MD5( exportedSessionKey );
        hmac.update( negotiateMessage );
        hmac.update( challengeMessage );
        hmac.update( ret );
        System.arraycopy( hmac.digest(), 0, ret, auth.micIndex, 16 );
      }

      setSessionKey( exportedSessionKey, null, flags, true );
      identity = acctname;
      isComplete = true;
      return ret;
    } catch ( EncodingException ee ) {
      throw new SecurityProviderException( 0, "Invalid NTLMSSP message: " + ee.getMessage(), ee );
    }
  }

  @Override
  public void wrap( ByteBuffer outgoing ) throws SecurityProviderException {
    if ( outbound == null ) {
      throw new SecurityProviderException( 0, "NTLMSSP signing or sealing was not negotiated" );
    }
    outbound.wrap( outgoing );
  }

  @Override
  public void unwrap( ByteBuffer incoming ) throws SecurityProviderException {
    if ( inbound == null ) {
      throw new SecurityProviderException( 0, "NTLMSSP signing or sealing was not negotiated" );
    }
    inbound.unwrap( incoming );
  }

  @Override
  public void authenticate( Object credential ) throws SecurityProviderException {

    if ( credential instanceof PasswordCredential ) {

      PasswordCredential passwordCredential = (PasswordCredential)credential;
      SecurityPrincipal principal = passwordCredential.getSecurityPrincipal();
      char[] password = passwordCredential.getPassword();
      if ( password == null ) {
        throw new SecurityProviderException(
              SecurityProviderException.STATUS_INVALID_CREDENTIALS,
              "Password cannot be null" );
      }
      // The NetBIOS name of the account's domain, or of the primary domain.
      String domain = principal.getDomain();
      Object nbDomainName = getDomain( domain == null ? "~" : domain, null )
            .get( "domain.netbios.name" );
      if ( nbDomainName != null ) domain = (String)nbDomainName;

      // An NTLMv2 response computed here for a challenge of our own.
      byte[] challenge = new byte[8];
      byte[] clientChallenge = new byte[8];
      RANDOM.nextBytes( challenge );
      RANDOM.nextBytes( clientChallenge );
      NtlmsspChallengeMessage chal = newChallengeMessage( domain );
      ByteBuffer tbb = new ByteBuffer();
      try {
        chal.encodeAvPairs( null, tbb );
      } catch ( EncodingException ee ) {
        throw new SecurityProviderException( 0, "Failed to encode target information", ee );
      }
      String username = principal.getUsername();
      byte[] nt = getNTLMv2Response( nTOWFv2( domain, username, new String( password ) ),
            challenge, clientChallenge, chal.avTimestamp, tbb.toByteArray() );
      NtlmResponse resp = new NtlmResponse( domain, username, challenge, null,
            new byte[24], nt, NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_NEGOTIATE_NTLM );

      NtlmAccount acct = new NtlmAccount( this );
      validate( resp, new byte[16], acct );
      account = acct;
      identity = getCanonicalName( principal.getName(), acct );
      if ( LogStream.level >= 4 )
        log.println("NtlmSecurityProvider: authenticate: " + identity);
      return;
    }

    throw new SecurityProviderException(
          0,
          "Unsupported credential type" );
  }

  /**
   * Only the account of the completed logon is available (acctname null).
   */
  @Override
  public Account getAccount( String acctname, String[] attrs )
    throws SecurityProviderException {
    if ( acctname == null ) return account;
    return super.getAccount( acctname, attrs );
  }

  /**
   * Fills <code>sids</code> with the objectSid of each name's sAMAccountName, found through an
   * LdapSecurityProvider made from this provider's properties; an unknown name leaves null.
   */
  void translateNamesToSids( String[] names, SID[] sids ) throws SecurityProviderException {
    HashMap props = new HashMap( this );
    props.remove( "targetSpn" );
    props.remove( "channelBindings" );
    props.remove( "flags.integrity" );
    props.remove( "flags.confidentiality" );
    LdapSecurityProvider ldap = new LdapSecurityProvider( props );
    try {
      // the directory of this provider's domain, which the service account belongs to
      String dname = (String)getProperty( "domain.dns.name" );
      ldap.put( "domain.dns.name", dname );
      if ( !ldap.containsKey( "ldap.base" ) && ldap.getProperty( "bindstr.base", null ) == null ) {
        ldap.put( "ldap.base", "DC=" + dname.replace( ".", ",DC=" ) );
      }
      for ( int ni = 0; ni < names.length; ni++ ) {
        String uname = new SecurityPrincipal( names[ni] ).getUsername();
        Iterator iter = ldap.search( new String[]{ "objectSid" },
              "(sAMAccountName=" + LdapSecurityProvider.escapeFilterValue( uname ) + ")" ).iterator();
        if ( iter.hasNext() ) {
          Map entry = (Map)iter.next();
          if ( entry != null ) sids[ni] = (SID)entry.get( "objectSid" );
        }
      }
    } finally {
      ldap.dispose();
    }
  }

  @Override
  protected void encodeObject( ByteBuffer bb, Object obj ) throws EncodingException {
    if ( obj instanceof NtlmSecurityProvider ) {
      // The property map without the values that cannot or must not travel in a state.
      HashMap map = new HashMap( (HashMap)obj );
      map.remove( "service.password" );
      map.remove( "authority.dns.names" );
      map.remove( "bindstr.url" );
      super.encodeObject( bb, map );
    } else {
      super.encodeObject( bb, obj );
    }
  }

  @Override
  public Object exportState() throws SecurityProviderException {
    try {
      ByteBuffer bb = new ByteBuffer();
      // The order identity, account, provider map must match the read order in importState.
      encodeObject( bb, identity );
      encodeObject( bb, account );
      encodeObject( bb, this );
      return bb.toByteArray();
    } catch ( EncodingException ee ) {
      throw new SecurityProviderException(
            0,
            "Failed to export state", ee );
    }
  }

  @Override
  public void importState( Object ostate ) throws SecurityProviderException {
    if ( ostate != null ) {
      final byte[] bytes = (byte[])ostate;
      if ( bytes.length > 0 ) {
        try {
          final ByteBuffer bb = new ByteBuffer( bytes, 0, bytes.length );
          identity = (String)decodeObject( bb );
          Map acct = (Map)decodeObject( bb );
          if ( acct != null ) {
            account = new NtlmAccount( this );
            account.putAll( acct );
          }
          putAll( (Map)decodeObject( bb ) );
          isComplete = identity != null;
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

}
