/*
 * Servlet filter that authenticates HTTP requests through a pluggable SecurityProvider, which is
 * built by reflection from the configured class name. Configuration comes from filter init
 * parameters, optionally overlaid by a properties file; doFilter re-reads that file when its
 * modification time advances, checking at most every five seconds. Each request is first matched
 * against exclusion wildcards. It is then authorized from provider state kept in the HTTP session,
 * from an anonymous marker parameter, from an NTLM or Negotiate Authorization token handled by a
 * per-connection context pool, or from username and password parameters. Failures produce a 401 or
 * 403 with an optional challenge and fallback page, while success passes a wrapped request down
 * the chain.
 */
package ralroto.http;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ralroto.License;
import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Base64;
import ralroto.util.CacheMap;
import ralroto.util.Csv;
import ralroto.util.Encdec;
import ralroto.util.LogStream;

/**
 * Protects HTTP requests with SecurityProvider based authentication.
 * <p>
 * Properties
 * <dl>
 * <dt>excludes = /file1.txt,/folder1,/folder2/*,*.jsp</dt>
 * <dd>Comma-separated list of request path wildcards excluded from protection</dd>
 * <dt>groups.allowed = DOMAIN\Group1, DOMAIN2\Domain Admins</dt>
 * <dd>optional list of groups allowed access to the application</dd>
 * <dt>fallback.location = /welcome.jsp</dt>
 * <dd>page that unauthorized clients are sent to</dd>
 * </dl>
 */
public class HttpSecurityService implements Filter
{
  /**
   * Used when provider.classname is absent. Whichever class is named must expose a public
   * constructor taking a single Map, because init looks it up with getConstructor(Map.class).
   */
  static final String DEFAULT_SECURITY_PROVIDER =
    "ralroto.ntlm.NtlmSecurityProvider";

  /**
   * Session attribute key under which the provider's exported state is stored. loadProviderState
   * reads it back, and logout or a failed login removes it.
   */
  static final String RALROTO_FILTER_PROVIDER_STATE = "ralroto.provider.state";

  /**
   * Sentinel compared by identity, never by content: bindingsCertHash holding this exact array
   * means the certificate hash has not been derived yet, so initBindings will try. It is also the
   * lock object in initBindings, and because it is static that lock is shared by every instance.
   */
  static final byte[] BINDINGS_INIT = new byte[0];

  /**
   * Second zero-length sentinel, distinct from BINDINGS_INIT only by identity. Once
   * bindingsCertHash holds it, every initBindings call throws, until a configuration reload
   * reassigns the field.
   */
  static final byte[] BINDINGS_INIT_FAILED = new byte[0];

  static final byte[] SKIP_BUF = new byte[1024];

  /**
   * Returns obj itself when it passes, or a new String with offending characters replaced by 'X'.
   * Callers detect rejection by reference comparison (vali != str) and can show the sanitized
   * form. Type 30 rejects * | < > ? " / : and, by falling through, also what type 31 rejects: $ {
   * }. Any other type returns obj unchanged.
   */
  private static final Object validate(Object obj, int type)
  {
    String str;
    switch(type)
    {
      case 30:
        str = (String)obj;
        int clen = str.length();
        for(int ci = 0; ci < clen; ci ++)
        {
          char ch = str.charAt(ci);
          // Reaching index 253 counts as a disallowed character. Any string longer than 253
          // characters therefore returns a new object and fails the identity check, even when
          // replaceAll changes nothing.
          if(ci == 253)
            ch = 0;
          switch(ch)
          {
            case '*':
            case '|':
            case '<':
            case '>':
            case '?':
            case '"':
            case '/':
            case ':':
              ch = 0;
          }
          if(ch == 0)
            return new String(str.replaceAll("[\"\\*/:<>?\\|]", "X"));
        }
        // falls through to also check for '$', '{' and '}'
      case 31:
        str = (String)obj;
        clen = str.length();
        for(int ci = 0; ci < clen; ci ++)
        {
          char ch = str.charAt(ci);
          // Same rule for type 31 at index 255: strings longer than 255 characters are reported as
          // invalid.
          if(ci == 255)
            ch = 0;
          switch(ch)
          {
            case '{':
            case '}':
            case '$':
              ch = 0;
          }
          if(ch == 0)
            return new String(str.replaceAll("[${}]", "X"));
        }
        break;
    }
    return obj;
  }

  /**
   * Pool of in-progress authentication contexts keyed by connection id, so the legs of a
   * multi-round NTLM or Negotiate handshake on one connection reach the same SecurityProvider.
   * Callers synchronize on the pool instance for every access.
   */
  class AuthContextPool extends CacheMap<String, SecurityProvider>
  {
    AuthContextPool(long expiration, long period)
    {
      super("HttpSecurityService: AuthContextPool", expiration, period);
    }

    /**
     * Disposal hook for pooled contexts. Errors from dispose are swallowed, so releasing one entry
     * cannot fail the caller.
     */
    protected void dispose(SecurityProvider ctx)
    {
      try
      {
        ctx.dispose();
      }
      catch(SecurityProviderException ignore)
      {
      }
    }
  }

  /**
   * Buffers up to 4096 bytes of log output written during startup, before the log destination is
   * known. Output beyond the buffer is flushed by BufferedOutputStream to whatever LogStream
   * instance was current when this stream was built.
   */
  class TempStream extends BufferedOutputStream
  {
    TempStream()
    {
      super(LogStream.getInstance(), 4096);
    }

    /**
     * Copies what is still buffered to out without flushing the wrapped stream. count is zero when
     * nothing was buffered or the buffer was already drained, and in that case a warning line is
     * written first so the destination shows the gap.
     */
    void flush(OutputStream out) throws IOException
    {
      if(count == 0)
        out.write(("Warning: Stream data already flushed (such as maybe "+
          "to stderr)\n").getBytes());
      out.write(buf, 0, count);
    }
  }

  /**
   * INSTANCE STATE
   */
  LogStream log = null;

  /**
   * Every property with the "ralroto." prefix, with the prefix stripped. Each provider instance
   * gets its own Properties built from this.
   */
  Properties providerProperties;

  /**
   * Public Map-argument constructor of the configured provider class, replaced on each reload.
   */
  Constructor providerConstructor;

  /**
   * Request parameter names carrying login credentials; credential login is off unless both are
   * configured.
   */
  String usernameParameter, passwordParameter;

  /**
   * The mere presence of this parameter, with any value, logs the session out.
   */
  String logoutParameter;

  /**
   * The mere presence of this parameter, with any value, requests an anonymous session.
   */
  String anonymousParameter;

  /**
   * Target of the 401/403 page's redirect. When null, the error response has an empty body.
   */
  String fallbackLocation;

  /**
   * Wildcards matched against the request path relative to the context path; null means every
   * request is protected.
   */
  String[] excludes = null;

  /**
   * Groups whose members are rejected even if they also belong to an allowed group.
   */
  String[] groupsDenied = null;

  /**
   * When set, the account must belong to at least one of these groups.
   */
  String[] groupsAllowed = null;

  AuthContextPool authContexts;

  /**
   * Read from a throwaway provider at init. When both flags are false the filter never challenges,
   * and unauthenticated protected requests get 403.
   */
  boolean capabilitiesAcceptNtlmssp = false;

  boolean capabilitiesAcceptSpnego = false;

  /**
   * Suppresses the log warning for passwords submitted over plain HTTP.
   */
  boolean disableWarning = false;

  /**
   * Expected channel-bindings hash. It holds 16 bytes parsed from bindings.cert.hash, a value
   * derived lazily from the service certificate, one of the two sentinels, or null after a
   * tolerated derivation failure.
   */
  byte[] bindingsCertHash = BINDINGS_INIT;

  /**
   * Canonical SPNs (see canonSpn) that the client's targetSpn must be in; initBindings may add
   * names taken from the certificate.
   */
  HashSet<String> bindingsTargetSpns = null;

  /**
   * Binding policies: 0 skips the check, 1 logs a failure but allows the request, and 2 rejects
   * it. Any other value makes checkContextBindings throw.
   */
  int bindingsTargetSpnsPolicy = 1;

  int bindingsCertHashPolicy = 1;

  String name;

  ServletContext servletContext;

  /**
   * Init parameters as given, minus properties.path.
   */
  Map initProperties;

  /**
   * Starts as the same map as initProperties and is replaced on each reload by the merged
   * configuration, minus the "ralroto." keys moved to providerProperties.
   */
  Map serviceProperties;

  String propertiesPath;

  /**
   * Last seen modification time of the properties file; a newer one triggers a reload.
   */
  long lastModified = 0;

  /**
   * Earliest time, in milliseconds, at which doFilter checks the properties file again.
   */
  long lastStat =  0;

  /**
   * Startup log buffer; set to null once its contents have been written to the real destination.
   */
  TempStream initLogStream = null;

  /**
   * Open log file from ralroto.log.path, or null when logging goes to System.err.
   */
  FileOutputStream logStream = null;






  /**
   * Entry point for use outside a servlet container. The class name serves as the filter name and
   * there is no ServletContext, so properties.path must start with "file:/" or canonicalizePath
   * throws.
   */
  public void init(Map props)
    throws SecurityProviderException
  {
    init(getClass().getName(), null, props);
  }

  /**
   * Copies every init parameter into a plain map and rethrows provider failures as
   * ServletException, the only checked type Filter.init may throw.
   */
  public void init(FilterConfig config)
    throws ServletException
  {
    Map props = new HashMap();
    Enumeration names = config.getInitParameterNames();
    while(names.hasMoreElements())
    {
      String pname = (String)names.nextElement();
      props.put(pname, config.getInitParameter(pname));
    }
    try
    {
      init(config.getFilterName(), config.getServletContext(), props);
    }
    catch(SecurityProviderException spe)
    {
      throw new ServletException(spe);
    }
  }

  /**
   * Resolves properties.path to a file system path. A "file:/" prefix is stripped and the
   * remainder used directly. Otherwise the path is appended to the web application's real root
   * path, and when the container has none, the file part of the resource URL for "/"+path is used.
   */
  private String canonicalizePath(ServletContext servletContext, String path)
    throws SecurityProviderException
  {
    if(path.startsWith("file:/"))
      return path.substring(6);
    if(servletContext == null)
      throw new SecurityProviderException(0,
        "ServletContext required canonicalize resource paths");
    String realPath = servletContext.getRealPath("/");
    if(realPath != null)
      return realPath.concat(path);
    try
    {
      URL resource = servletContext.getResource("/"+path);
      if(resource != null)
        return resource.getFile();
    }
    catch(MalformedURLException mue)
    {
    }
    throw new SecurityProviderException(0,
      "Failed to canonicalize path");
  }

  /**
   * Order matters here. Log output is buffered in a TempStream until onPropertiesUpdate knows the
   * destination, and properties.path is pulled out before init(true) merges the parameters. The
   * context pool is created only after configuration succeeds, so a failed init leaves
   * authContexts null.
   */
  public void init(String name, ServletContext servletContext, Map props)
    throws SecurityProviderException
  {
    // Default stream for initialization is TempStream
    initLogStream = new TempStream();
    // Installed before any logging so that configuration messages are captured.
    LogStream.setInstance(new TimestampedLogStream(initLogStream));
    log = LogStream.getInstance();
    // Level 1 is raised to 4 for startup; onPropertiesUpdate later applies ralroto.log.level if it
    // is configured.
    if(LogStream.level == 1)
      LogStream.setLevel(4);

    this.name = name;
    this.servletContext = servletContext;

    initProperties = props;
    serviceProperties = props;

    // Because both fields refer to the same map here, remove also takes the key out of
    // initProperties, so later reloads do not treat it as an ordinary property.
    String path = (String)serviceProperties.remove("properties.path");
    if(path != null)
    {
      path = canonicalizePath(servletContext, path);
      propertiesPath = path;
    }

    try
    {
      init(true);
    }
    catch(SecurityProviderException spe)
    {
      spe.printStackTrace(log);
      throw spe;
    }

    // Create the AuthContext pool after successful initialization
    authContexts = new AuthContextPool(60, 30);
  }

  /**
   * Disposes pooled contexts and removes the java.security provider with the given name. It also
   * closes the log file after detaching it from LogStream, so nothing writes to a closed stream.
   */
  public void destroy()
  {
    authContexts.clear(true);

    Security.removeProvider("Ralroto");

    if(logStream != null)
    {
      if(LogStream.level >= 1)
        log.println("HttpSecurityService: Closing log stream");
      LogStream.setInstance(null);
      try
      {
        logStream.close();
      }
      catch(IOException ignore)
      {
      }
      logStream = null;
    }
  }


  /**
   * Reconfigures logging from the merged properties. It must run before the "ralroto." keys are
   * moved out of serviceProperties, because it reads ralroto.log.path and ralroto.log.level from
   * that same map.
   */
  protected void onPropertiesUpdate(Map props)
    throws SecurityProviderException
  {
    // ralroto.log.level and ralroto.log.path
    try
    {
      FileOutputStream tmp = null;
      // The new file is opened in append mode before the old one is closed, so if opening fails
      // the swap is skipped and the previous stream stays in use. With no path configured, the old
      // file is closed and output goes to System.err.
      String logPath = getProperty(props, "ralroto.log.path", null);
      if(logPath != null)
        tmp = new FileOutputStream(logPath, true);
      if(logStream != null)
      {
        try
        {
          logStream.close();
        }
        catch(IOException ignore)
        {
        }
      }
      logStream = tmp;
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace(log);
    }

    // Flush log output buffered during initialization
    if(initLogStream != null)
    {
      // Runs only once: the startup buffer is written to the chosen destination and dropped, so
      // later reloads skip this step.
      try
      {
        initLogStream.flush(logStream != null? logStream: System.err);
      }
      catch(IOException ignore)
      {
      }
      initLogStream = null;
    }

    // A fresh timestamped wrapper is installed on every update, so later log calls target the
    // current destination.
    LogStream.setInstance(logStream != null?
      new TimestampedLogStream(logStream):
      new TimestampedLogStream(System.err));
    log = LogStream.getInstance();

    // An unparsable level is logged and the current level is kept.
    String logLevel = getProperty(props, "ralroto.log.level", null);
    if(logLevel != null)
    {
      try
      {
        LogStream.setLevel(Integer.parseInt(logLevel));
      }
      catch(NumberFormatException nfe)
      {
        nfe.printStackTrace(log);
      }
    }
  }

  /**
   *
   * Reload the initialization properties and the properties from the
   * path named by "properties.path" (if it changed) and reconfigure
   * the service and the SecurityProvider constructor.
   *
   */
  private void init(boolean isUpdate)
    throws SecurityProviderException
  {
    // isUpdate true forces a full reconfiguration. False, as passed from doFilter, reconfigures
    // only if the file's modification time advanced. isFirst keeps the caller's flag for the log
    // message, and an unreadable file throws even when nothing changed.
    boolean isFirst = isUpdate;
    if(propertiesPath == null)
    {
      if(LogStream.level >= 3)
        log.println("HttpSecurityService: No properties.path file");
    }
    else
    {
      File propsFile = new File(propertiesPath);
      if(!propsFile.canRead())
        throw new SecurityProviderException(0,
          "Failed to read properties.path file: "+propertiesPath);
      long modified = propsFile.lastModified();
      if(modified > lastModified)
      {
        lastModified = modified;
        isUpdate = true;
      }
    }

    // Without a properties file, only the forced first call gets past this point.
    if(!isUpdate)
      return;

    if(LogStream.level >= 2)
      log.println(isFirst?
        "HttpSecurityService: *** Initializing HttpSecurityService ...":
        "HttpSecurityService: *** Re-initializing HttpSecurityService ...");

    // Init parameters form the base and values from the file are put on top, so a key present in
    // both takes the file's value.
    Properties sprops = new Properties(initProperties);

    // Properties from properties.path override the initialization properties
    if(propertiesPath != null)
    {
      try
      {
        // Read with java.util.Properties, so standard properties-file syntax and escaping apply.
        // The stream is closed even when parsing fails.
        java.util.Properties prp = new java.util.Properties();
        FileInputStream fin = new FileInputStream(propertiesPath);
        try
        {
          prp.load(fin);
        }
        finally
        {
          fin.close();
        }
        sprops.putAll(prp);
      }
      catch(IOException ioe)
      {
        throw new SecurityProviderException(0, "Failed to load properties: "+
          propertiesPath, ioe);
      }
    }

    serviceProperties = sprops;
    // Logging is switched before the rest of the setup so its messages reach the configured
    // destination.
    onPropertiesUpdate(serviceProperties);
    log = LogStream.getInstance();

    if(LogStream.level >= 2)
      log.println("HttpSecurityService: *** Initialization complete: " +
        "propertiesPath="+propertiesPath);


    /**
     * "ralroto." properties are delegated to the SecurityProvider constructor.
     */
    providerProperties = new Properties();
    // Moves each "ralroto." key out of serviceProperties into providerProperties with the
    // 8-character prefix stripped. For example, ralroto.service.password becomes service.password
    // and is stored through setEncryptedProperty, while other values are set as they are.
    Iterator<Map.Entry<String, Object>> iter = serviceProperties.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry<String, Object> entry = iter.next();
      String name = entry.getKey();
      Object value = entry.getValue();
      if(name.startsWith("ralroto."))
      {
        iter.remove();
        if(name.endsWith(".service.password"))
          providerProperties.setEncryptedProperty(name.substring(8),
            (String)value, null);
        else
          providerProperties.setProperty(name.substring(8), value);
      }
    }

    String classname = getProperty(serviceProperties, "provider.classname",
      DEFAULT_SECURITY_PROVIDER);
    try
    {
      // Any reflection failure, such as an unknown class or one without a public Map constructor,
      // aborts initialization.
      Class klass = Class.forName(classname);
      providerConstructor = klass.getConstructor(new Class[] { Map.class });
    }
    catch(Exception ex)
    {
      throw new SecurityProviderException(0,
        "Failed to acquire Constructor for provide.classname: "+classname, ex);
    }

    // A short-lived provider is built only to read the capability flags and the service account
    // name. It is disposed in finally whether or not the license check throws.
    SecurityProvider tsp = newSecurityProvider();
    try
    {
      capabilitiesAcceptNtlmssp =
        tsp.getFlag("capabilities.accept.ntlmssp");
      capabilitiesAcceptSpnego =
        tsp.getFlag("capabilities.accept.spnego");
      String acctname = (String)
        tsp.getProperty("service.acctname", null);
      if(acctname != null)
      {
        try
        {
          // A failed check aborts initialization, and the original exception is kept as the cause.
          License.check(acctname, 0);
        }
        catch(Exception e)
        {
          e.printStackTrace(log);
          SecurityProviderException spe = new SecurityProviderException(0, e.getMessage());
          spe.initCause(e);
          throw spe;
        }
      }
    }
    finally
    {
      tsp.dispose();
    }

    usernameParameter = getProperty(serviceProperties,
      "http.parameter.username.name", null);
    passwordParameter = getProperty(serviceProperties,
      "http.parameter.password.name", null);
    logoutParameter = getProperty(serviceProperties,
      "http.parameter.logout.name", null);
    anonymousParameter = getProperty(serviceProperties,
      "http.parameter.anonymous.name", null);
    fallbackLocation = getProperty(serviceProperties,
      "fallback.location", null);

    String dw = getProperty(serviceProperties,
      "http.parameter.password.disableWarning", null);
    // Only "true" or "yes" in any case, or "1", disable the warning; any other value leaves it on.
    disableWarning = dw != null &&
      ( "true".equalsIgnoreCase(dw) || "1".equals(dw) ||
        "yes".equalsIgnoreCase(dw) );

    // Both policies default to 1 (warn but allow); values may be decimal or 0x-prefixed hex.
    bindingsTargetSpnsPolicy = (int)getPropertyAsLong(serviceProperties,
      "bindings.targetSpns.policy", 1);
    bindingsCertHashPolicy = (int)getPropertyAsLong(serviceProperties,
      "bindings.cert.hash.policy", 1);

    try
    {
      excludes = getPropertyAsArray(serviceProperties, "excludes");
      groupsDenied = getPropertyAsArray(serviceProperties, "groups.denied");
      groupsAllowed = getPropertyAsArray(serviceProperties, "groups.allowed");

      // Rebuilt on every reload, which discards any SPNs previously added from the certificate.
      bindingsTargetSpns = new HashSet<String>();
      String[] spns = getPropertyAsArray(serviceProperties, "bindings.targetSpns");
      if(spns != null)
        for(String spn: spns)
          bindingsTargetSpns.add(canonSpn(spn));

      String cbHash = getProperty(serviceProperties, "bindings.cert.hash", null);
      // A configured hash must be exactly 32 hex characters filling 16 bytes, and when it is set
      // initBindings never derives one. Without it the field returns to the BINDINGS_INIT
      // sentinel, so the next request with bindings derives it again.
      if(cbHash != null)
        bindingsCertHash = hexCharsToBytes(cbHash.toCharArray(), new byte[16]);
      else
        bindingsCertHash = BINDINGS_INIT;
    }
    catch(IOException ioe)
    {
      throw new SecurityProviderException(0,
        "Failed to initialize bindings.cert.hash and/or bindings.targetSpns",
        ioe);
    }

    if(LogStream.level >= 2)
      log.println("HttpSecurityService: " + toString());
  }

  /**
   * Normalizes an SPN of the form service/host[:port] so that configured and client values compare
   * equal: the service is upper-cased, the host lower-cased, and ports 80 and 443 are dropped.
   * Example: http/Web01:443 becomes HTTP/web01, and http/Web01:8080 becomes HTTP/web01:8080. A
   * missing or leading slash, a host part starting with ':', or a non-numeric port throws.
   */
  static String canonSpn(String spn) throws SecurityProviderException
  {
    int idx = spn.indexOf('/');
    if(idx > 0)
    {
      String proto = spn.substring(0, idx++);
      String hostname = spn.substring(idx);
      idx = hostname.indexOf(':');
      if(idx != 0) // missing sname, invalid spn
      {
        try
        {
          String port = "";
          if(idx > 0) // has port
          {
            int iport =
              Integer.parseInt(hostname.substring(idx+1));
            hostname = hostname.substring(0, idx);
            if(iport != 80 && iport != 443)
              port = ":"+iport;
          }
          return proto.toUpperCase() +'/'+
            hostname.toLowerCase() + port;
        }
        catch(NumberFormatException nfe)
        {
          // Intentionally Empty
        }
      }
    }
    throw new SecurityProviderException(0,
      "Invalid SPN: "+spn);
  }

  /**
   * Parses hex digits in groups of 16 characters; each group is accumulated into a long and
   * written big-endian as 8 bytes. It succeeds only when the input runs out exactly as dst fills,
   * so a 16-byte dst needs 32 digits. For example, the first 16 digits fill bytes 0..7 and the
   * next 16 fill bytes 8..15, while 20 digits stop at di 8 and throw. A-F may be either case; any
   * other character throws.
   */
  private static byte[] hexCharsToBytes(char[] src, byte[] dst)
    throws IOException
  {
    int si = 0;
    int sn = 16;
    int di = 0;
    long u64 = 0;
    while(si < src.length && di < dst.length)
    {
      char ch = src[si];
      u64 <<= 4;
      if(ch >= '0' && ch <= '9')
        u64 |= (ch - '0');
      else
      if(ch >= 'A' && ch <= 'F')
        u64 |= (10 + (ch - 'A'));
      else
      if(ch >= 'a' && ch <= 'f')
        u64 |= (10 + (ch - 'a'));
      else
        throw new IOException("Invalid hex char");
      if((++ si) == sn)
      {
        sn += 16;
        Encdec.enc_uint64be(u64, dst, di);
        di += 8;
        u64 = 0;
      }
    }
    if(si == src.length && di == dst.length)
    {
      return dst;
    }
    throw new IOException("Invalid hex string size");
  }

  /**
   * Fails loudly instead of returning null when the service was initialized without a container.
   */
  public ServletContext getServletContext()
  {
    if(this.servletContext == null)
      throw new RuntimeException(
        "ServletContext not provided to HttpSecurityService constructor");
    return servletContext;
  }

  /**
   * Example: "0x10" and "16" both return 16. A malformed number becomes a
   * SecurityProviderException, and a missing or blank value returns def.
   */
  private long getPropertyAsLong(Map props, String name, long def)
    throws SecurityProviderException
  {
    String str = getProperty(props, name, null);
    if(str != null)
    {
      try
      {
        if(str.startsWith("0x"))
          return Long.parseLong(str.substring(2), 16);
        return Long.parseLong(str);
      }
      catch(NumberFormatException nfe)
      {
        throw new SecurityProviderException(0, nfe.getMessage(), nfe);
      }
    }
    return def;
  }

  /**
   * Returns null rather than an empty array when the value is missing, blank or yields no
   * elements, so callers only need to test for null.
   */
  private String[] getPropertyAsArray(Map props, String name)
    throws IOException
  {
    String str = getProperty(props, name, null);
    if(str != null)
    {
      String[] arr = Csv.parseRow(str, ',', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM);
      if(arr.length > 0) return arr;
    }
    return null;
  }

  /**
   * Blank or whitespace-only values count as absent and yield def; values that are present are
   * returned trimmed.
   */
  private String getProperty(Map props, String name, String def)
  {
    if(props.containsKey(name))
    {
      String ret = ((String)props.get(name)).trim();
      if(ret.length() > 0)
        return ret;
    }
    return def;
  }

  /**
   * Example: [a, b] builds ", a, b", and substring(2) gives "a, b". A null or empty array gives
   * "".
   */
  private String arrayToString(String[] arr)
  {
    if(arr != null && arr.length > 0)
    {
      String ret = "";
      for(int ai = 0; ai < arr.length; ai ++)
        ret += ", "+arr[ai];
      return ret.substring(2);
    }
    return "";
  }

  /**
   * Works on a copy of providerProperties, so the removal affects only the string and not the live
   * configuration.
   */
  public String toString()
  {
    // Keep the service password out of the string
    Map pp = new HashMap(providerProperties);
    pp.remove("service.password");
    return serviceProperties.toString() + pp.toString();
  }

  /**
   * Each instance receives its own Properties built from providerProperties. Any reflective or
   * constructor failure is rethrown as SecurityProviderException.
   */
  SecurityProvider newSecurityProvider() throws SecurityProviderException
  {
    try
    {
      return (SecurityProvider)providerConstructor.newInstance(new Object[] { new Properties(providerProperties) });
    }
    catch(Exception ex)
    {
      throw new SecurityProviderException(0, "Failed to instantiate SecurityProvider", ex);
    }
  }

  /**
   * Returns the decoded token of the Authorization header or null.
   */
  byte[] getToken(HttpServletRequest req, String connectionId)
    throws SecurityProviderException
  {
    // Only a mechanism the provider declared is decoded: "NTLM " (5 characters) needs
    // capabilitiesAcceptNtlmssp, and "Negotiate " (10) needs capabilitiesAcceptSpnego. A
    // recognized scheme the provider does not accept reaches the final log line and returns null,
    // just like an unknown scheme.
    String hdr = req.getHeader("Authorization");
    if(hdr != null)
    {
      if(LogStream.level >= 4)
      {
        // At level 4 and above, only the first 20 characters are logged, after validate type 31
        // has checked them. A prefix containing $, { or } then causes an exception.
        String str = hdr.length() > 20? hdr.substring(0, 20): hdr;
        if(validate(str, 31) != str)
          throw new SecurityProviderException(0, "Invalid Authorization header");
        log.println("HttpSecurityService: "+connectionId+":    Authorization: "+str+"...");
      }
      if(hdr.startsWith("NTLM "))
      {
        if(capabilitiesAcceptNtlmssp)
          return Base64.decode(hdr.substring(5));
      }
      else
      if(hdr.startsWith("Negotiate "))
      {
        if(capabilitiesAcceptSpnego)
          return Base64.decode(hdr.substring(10));
      }
      else
      {
        if(LogStream.level >= 4)
          log.println("HttpSecurityService: "+
            "Authentication mechanism not supported by HttpSecurityService");
        return null;
      }
      if(LogStream.level >= 3)
        log.println("HttpSecurityService: "+
          "SecurityProvider does not accept token type supplied by client, " +
          "ignoring token");
    }
    return null;
  }

  /**
   * Returns a PasswordCredential built from the username and password
   * request parameters or null.
   */
  protected Object getRequestCredential(HttpServletRequest request)
    throws SecurityProviderException
  {
    // Both parameter names must be configured. A missing or blank username means no credential
    // rather than an error.
    if(usernameParameter == null || passwordParameter == null)
      return null;

    String acctname = request.getParameter(usernameParameter);
    if(acctname == null)
      return null;

    acctname = acctname.trim();
    if(acctname.length() == 0)
      return null;

    Object vali = validate(acctname, 30);
    if(vali != acctname)
      throw new SecurityProviderException(0,
        "Invalid request credential: "+vali);

    String password = request.getParameter(passwordParameter);
    char[] passwordChars = null;
    // A missing password parameter yields a credential with null password characters. A password
    // that is present is trimmed, so its leading and trailing spaces are removed.
    if(password != null)
    {
      password = password.trim();
      passwordChars = password.toCharArray();
      if(LogStream.level >= 3 &&
         !request.isSecure() && !disableWarning)
        log.println("HttpSecurityService: "+
          "WARNING: password submitted without HTTPS");
    }

    return new PasswordCredential(acctname, passwordChars);
  }

  protected boolean isLogout(HttpServletRequest request)
    throws ServletException
  {
    // Presence alone counts, so the parameter with an empty value also logs out.
    return (logoutParameter != null &&
      request.getParameter(logoutParameter) != null);
  }

  protected boolean isAnonymous(HttpServletRequest request)
    throws ServletException
  {
    return (anonymousParameter != null &&
      request.getParameter(anonymousParameter) != null);
  }

  /**
   * Matches str against exp where '*' matches any sequence of characters
   * and '?' matches any single character.
   */
  static boolean wildcmp(String exp, String str)
  {
    // ei and si index the pattern and the string. ep is the pattern position just after the last
    // '*', and sp is the next string position that '*' will try to absorb when backtracking.
    int slen = str.length();
    int elen = exp.length();
    int ei = 0, si = 0;
    int ep = 0, sp = 0;

    // 1. Move "forward" until '*' found or difference
    for(; si < slen && (ei == elen || exp.charAt(ei) != '*'); si ++, ei ++)
    {
      // Before the first '*', every character must match literally or through '?'. Example:
      // "/folder1" against "/folder1/x" matches eight characters, then runs out of pattern and
      // returns false, so a pattern without '*' excludes only the exact path.
      if(ei == elen || (exp.charAt(ei) != str.charAt(si) &&
                        exp.charAt(ei) != '?'))
        return false; // no match, difference between exp and str
    }

    while(si < slen)
    {
      // 2. Scan '*' - set backup ptrs (ep,sp)
      if(ei < elen && exp.charAt(ei) == '*')
      {
        ei ++;
        // A trailing '*' matches whatever remains.
        if(ei == elen)
          return true;

        ep = ei;
        sp = si+1;
      }
      else
      if(ei < elen && (exp.charAt(ei) == str.charAt(si) ||
                       exp.charAt(ei) == '?'))
      {
        ei ++;
        si ++;
      }
      else
      {
        // 3. Difference - backtrack to the last '*'
        ei = ep;
        // Retries with the '*' absorbing one more character. Example: for "*.jsp" against
        // "/a.jsp", '.' fails against '/' and then 'a', each retry moving sp forward; it then
        // matches from index 2, and both end together, giving true.
        si = sp ++;
      }
    }

    for(; ei < elen && exp.charAt(ei) == '*'; ei ++);

    return ei == elen;
  }

  /**
   * Return -1 if no match found, match index otherwise.
   */
  protected static int matchWildcard(String[] wildcards, String str)
    throws ServletException
  {
    // The first matching pattern wins, and its index lets the caller log which exclude applied.
    for(int wi = 0; wi < wildcards.length; wi ++)
      if(wildcmp(wildcards[wi], str))
        return wi;
    return -1;
  }

  protected String getRequestPath(HttpServletRequest request)
    throws ServletException
  {
    try
    {
      // normalize() collapses "." and ".." segments before matching, so "/app/pub/../x" is checked
      // as "/app/x". getPath returns the decoded path.
      return new URI(request.getRequestURI()).normalize().getPath();
    }
    catch(URISyntaxException se)
    {
      if(LogStream.level >= 3)
        se.printStackTrace(log);
      throw new ServletException(
        "Failed to compose request path", se);
    }
  }

  protected boolean isProtected(HttpServletRequest request)
    throws ServletException
  {
    // 1. Check the request URI (excluding context path) against the excludes list
    if(excludes != null)
    {
      // Patterns see the path relative to the context: with context "/app", "/app/folder1" is
      // matched as "/folder1". A path outside the context path is logged and stays protected.
      String rpath = getRequestPath(request);
      String cpath = request.getContextPath();

      if(!rpath.startsWith(cpath))
      {
        if(LogStream.level >= 3)
          log.println("HttpSecurityService: "+
            "Request path does not start with context path: "+cpath);
      }
      else
      {
        rpath = rpath.substring(cpath.length());

        if(LogStream.level >= 5)
          log.println("HttpSecurityService: "+
            "Excludes request path ["+rpath+"]");

        int ei = matchWildcard(excludes, rpath);
        if(ei >= 0)
        {
          if(LogStream.level >= 4)
            log.println("HttpSecurityService: "+
              "Protection bypassed by exclude: "+excludes[ei]);
          return false;
        }
        else
        if(LogStream.level >= 6)
          log.println("HttpSecurityService: "+
            "Exclude expression did not match");
      }
    }
    // 2. Return true by default
    return true;
  }

  private URL getRequestURL(HttpServletRequest request)
    throws SecurityProviderException
  {
    // bindings.cert.url takes precedence over the request URL. It decides which certificate is
    // fetched and which port is used when adding certificate SPNs.
    String path = getProperty(serviceProperties, "bindings.cert.url", null);
    if(path == null)
      path = request.getRequestURL().toString();
    try
    {
      return new URL(path);
    }
    catch(MalformedURLException mue)
    {
      throw new SecurityProviderException(0,
        mue.toString(), mue);
    }
  }

  /**
   * Adds "HTTP/" plus each lower-cased DNS name or IP address subject alternative name. On a port
   * other than 443, the ":port" form is added as well. Example on port 8443 with SAN Web01:
   * HTTP/web01 and HTTP/web01:8443. These entries do not pass through canonSpn.
   */
  private void insertCertTargetSpns(X509Certificate cert,
    int port, HashSet<String> tSpns)
    throws SecurityProviderException
  {
    Collection<List<?>> sans = null;
    try
    {
      sans = cert.getSubjectAlternativeNames();
    }
    catch(CertificateParsingException cpe)
    {
      throw new SecurityProviderException(0, cpe.toString());
    }
    // Without a SAN extension nothing is added, and only SPNs listed in bindings.targetSpns can
    // match.
    if(sans == null)
    {
      if(LogStream.level >= 3)
        log.println("HttpSecurityService: "+
          "X509Certificate.getSubjectAlternativeNames returned null");
    }
    else // learn from the certificate
    {
      int count = 0;
      for(List<?> san: sans)
      {
        int type = (Integer)san.get(0); // 2 -> name (DNS), 7-> IP address as a dotted-decimal string
        if(type == 2 || type == 7) // dnsName or ipAddress
        {
          String spn = "HTTP/"+((String)san.get(1)).toLowerCase();
          tSpns.add(spn);
          if(port != 443)
          {
            spn += ":"+port;
            tSpns.add(spn);
          }
          count ++;
        }
      }
      if(count == 0)
      {
        if(LogStream.level >= 3)
          log.println("No dNSName or iPAddress SubjectAltName entries in X509Certificate");
      }
      if(LogStream.level >= 3)
        log.println("HttpSecurityService: "+
          "Inserted SPNs from X509Certificate: bindings.targetSpns="+tSpns);
    }
  }

  /**
   * Returns silently only when the client's targetSpn, after canonicalization, is in tSpns. A
   * missing targetSpn, a miss, or a null set builds a bindings failure that policy 1 only logs and
   * policy 2 throws. A targetSpn that canonSpn cannot parse throws under either policy.
   */
  private void checkTargetSpns(SecurityProvider ctx, HashSet<String> tSpns,
    int tsPolicy, String connectionId)
    throws SecurityProviderException
  {
    if(tSpns != null)
    {
      String targetSpn = (String)
        ctx.getProperty("targetSpn", null);
      if(targetSpn != null)
      {
        String canonTargetSpn = canonSpn(targetSpn);
        if(tSpns.contains(canonTargetSpn))
        {
          if(LogStream.level >= 3)
            log.println("HttpSecurityService: "+
              connectionId+": targetSpn submitted and matched: "+targetSpn);
          return;
        }
        if(LogStream.level >= 2)
          log.println("HttpSecurityService: "+
            "No match of targetSpn submitted: "+targetSpn);
      }
      else
      if(LogStream.level >= 2)
        log.println("HttpSecurityService: "+
          "Client did not submit targetSpn");
    }
    SecurityProviderException spe = new SecurityProviderException(SecurityProviderException.STATUS_BINDINGS_FAILURE,
      "SPN BINDINGS FAILURE WITH CLIENT "+connectionId+":" +
      " SPN did not match bindings.targetSpns, SPN not submitted" +
      " or bindings.targetSpns was not successfully initialized.");
    if(tsPolicy == 1) // warn
    {
      if(LogStream.level >= 2)
      {
        log.println(spe.toString());
        if(LogStream.level >= 3)
          log.println("HttpSecurityService: "+  connectionId+
            ": SPN binding failure but bindings.targetSpns.policy = 1 (allow)");
      }
    }
    else
      throw spe;
  }

  /**
   * @param cbExpected may be null
   */
  private void checkCertHash(byte[] channelBindings, byte[] cbExpected,
    int chPolicy, String connectionId)
    throws SecurityProviderException
  {
    // A null expected hash, left by a tolerated derivation failure, always counts as a mismatch,
    // as do missing client bindings. The sentinels are zero-length arrays, so they also mismatch
    // any non-empty bindings.
    if(cbExpected == null || !Arrays.equals(channelBindings, cbExpected))
    {
      SecurityProviderException spe = new SecurityProviderException(SecurityProviderException.STATUS_BINDINGS_FAILURE,
        "CHANNING BINDINGS FAILURE WITH CLIENT "+connectionId+":" +
        " channel bindings did not match bindings.cert.hash," +
        " channel bindings not submitted" + 
        " or bindings.cert.hash was not successfully initialized.");
      if(chPolicy == 1)
      {
        if(LogStream.level >= 2)
        {
          log.println(spe.toString());
          if(LogStream.level >= 3)
            log.println("HttpSecurityService: "+connectionId+
              ": channel bindings failure but bindings.cert.hash.policy = 1 (allow)");
        }
      }
      else
        throw spe;
    }
    else
    if(LogStream.level >= 3)
      log.println("HttpSecurityService: "+
        connectionId+": bindings.cert.hash submitted and matched");
  }

  /**
   * Derives the expected hash and the certificate SPNs on the first request that carries channel
   * bindings, using the certificate HttpX509 returns for the getRequestURL URL. The hash is
   * computed only if its policy is on, and the SPNs only if theirs is. On failure the field
   * becomes BINDINGS_INIT_FAILED if either policy is 2; otherwise it becomes null, so policy-1
   * checks only log.
   */
  private void initBindings(HttpServletRequest req)
    throws SecurityProviderException
  {
    synchronized(BINDINGS_INIT)
    {
      if(bindingsCertHash == BINDINGS_INIT)
      {
        URL url = getRequestURL(req);
        try
        {
          X509Certificate cert = HttpX509.
            getServiceCertificate(serviceProperties, providerProperties, url);
          if(bindingsCertHashPolicy > 0)
            bindingsCertHash = X509.generateChannelBindingsHash(cert);
          if(bindingsTargetSpnsPolicy > 0)
          {
            int port = url.getPort();
            // A URL without an explicit port is treated as port 443.
            if(port == -1)
              port = 443;
            insertCertTargetSpns(cert, port, bindingsTargetSpns);
          }
        }
        catch(SecurityProviderException spe) // fallback
        {
          if(LogStream.level >= 1)
            spe.printStackTrace(log);
          if(bindingsCertHashPolicy == 2 || bindingsTargetSpnsPolicy == 2)
            bindingsCertHash = BINDINGS_INIT_FAILED;
          else
            bindingsCertHash = null;
        }
      }
    }

    // Checked outside the lock on every call, so after a failed derivation under an enforcing
    // policy every request with bindings fails here.
    if(bindingsCertHash == BINDINGS_INIT_FAILED)
      throw new SecurityProviderException(0,
        "Failed to initialize bindings.cert.hash and/or bindings.targetSpns");
  }

  /**
   * Override to implement a dynamic bindings policy.
   */
  protected int getBindingsTargetSpnsPolicy(SecurityProvider ctx,
    HttpServletRequest req, HttpServletResponse rsp, int defaultPolicy)
    throws SecurityProviderException
  {
    // Returning the configured value keeps the static policy. Overrides may return 0, 1 or 2 per
    // request; anything else makes checkContextBindings throw.
    return defaultPolicy;
  }

  /**
   * Same contract as getBindingsTargetSpnsPolicy, applied to the certificate hash check.
   */
  protected int getBindingsCertHashPolicy(SecurityProvider ctx,
    HttpServletRequest req, HttpServletResponse rsp, int defaultPolicy)
    throws SecurityProviderException
  {
    return defaultPolicy;
  }

  /**
   * Runs after a token handshake completes and before access is granted. Both per-request policies
   * are fetched first, and when both are 0 the context's properties are never consulted.
   */
  private void checkContextBindings(String connectionId, SecurityProvider ctx,
    HttpServletRequest req, HttpServletResponse rsp)
    throws SecurityProviderException
  {
    int tsPolicy = getBindingsTargetSpnsPolicy(ctx, req, rsp,
      bindingsTargetSpnsPolicy);
    int chPolicy = getBindingsCertHashPolicy(ctx, req, rsp,
      bindingsCertHashPolicy);
    if(tsPolicy == 0 && chPolicy == 0)
      return;

    // Check the bindings.targetSpns and/or bindings.cert.hash
    byte[] channelBindings = (byte[])ctx.getProperty(
      "channelBindings", null);
    // Lazy initialization is triggered only by clients that sent bindings. Otherwise the expected
    // hash may still be a sentinel or null, which checkCertHash treats as a mismatch.
    if(channelBindings != null)
      initBindings(req);
        
    // The target SPN check runs under policy 1 or 2 even when the client sent no bindings.
    switch(tsPolicy)
    {
      case 0: break;
      case 1:
      case 2:
        checkTargetSpns(ctx, bindingsTargetSpns, tsPolicy, connectionId);
        break;
      default:
        throw new SecurityProviderException(0,
          "Invalid bindings.targetSpn.policy property value");
    }

    switch(chPolicy)
    {
      case 0: break;
      case 1:
      case 2:
        checkCertHash(channelBindings, bindingsCertHash, chPolicy, connectionId);
        break;
      default:
        throw new SecurityProviderException(0,
          "Invalid bindings.cert.hash.policy property value");
    }
  }

  /**
   * Throws if the provider's default Account is a member of a group in
   * groups.denied or, when groups.allowed is set, of none of those groups.
   * Override as needed.
   */
  protected void isAllowedAccess(SecurityProvider provider,
    HttpServletRequest req, HttpServletResponse rsp)
    throws SecurityProviderException
  {
    // Group checks use the provider's default account, and a provider without one is allowed
    // whatever the lists say. Denials are checked first, so membership in any groups.denied entry
    // wins. With no allowed list, everyone not denied passes; with one, the account must belong to
    // at least one listed group.
    if(provider != null)
    {
      Account acct = provider.getAccount(null, null);
      if(acct == null)
      {
        if(groupsAllowed != null || groupsDenied != null)
          if(LogStream.level >= 4)
            log.println("HttpSecurityService: "+
              "SecurityProvider does not have a default Account - "+
              "group based access control will be ignored");
        return;
      }

      if(groupsDenied != null)
        for(int gi = 0; gi < groupsDenied.length; gi ++)
          if(acct.isMemberOf(groupsDenied[gi]))
            throw new SecurityProviderException(SecurityProviderException.STATUS_ACCESS_DENIED,
              provider.getIdentity()+" denied access by groups.denied: "+
              groupsDenied[gi]);

      if(groupsAllowed == null)
        return;

      if(acct != null)
        for(int gi = 0; gi < groupsAllowed.length; gi ++)
          if(acct.isMemberOf(groupsAllowed[gi]))
            return;
    }

    throw new SecurityProviderException(SecurityProviderException.STATUS_ACCESS_DENIED, provider.getIdentity()+
      " denied access by groups.allowed");
  }

  /**
   * Joins each header value as "name: value" separated by " | ", listing a header once per value.
   * Authorization values over 20 characters are cut to 20 plus "..." so tokens are not logged in
   * full.
   */
  private String requestHeadersToString(HttpServletRequest req)
  {
    String str = "";
    Enumeration headerNames = req.getHeaderNames();
    while(headerNames.hasMoreElements())
    {
      String name = (String)headerNames.nextElement();
      Enumeration values = req.getHeaders(name); // support multiple values
      while(values.hasMoreElements())
      {
        String value = (String)values.nextElement();
        if("Authorization".equalsIgnoreCase(name) && value.length() > 20)
          value = value.substring(0, 20)+"...";
        str += " | "+name+": "+value;
      }
    }
    if(str.length() > 0)
      str = str.substring(3);
    return str;
  }

  /**
   * Session values are printed with their string form, except byte arrays, which are shown only by
   * length, so exported provider state stays out of the log.
   */
  private void logSessionAttributes(HttpServletRequest req, String connectionId)
  {
    HttpSession ssn = req.getSession(false);

    String str = "";
    if(ssn != null)
    {
      Enumeration attributeNames = ssn.getAttributeNames();
      while(attributeNames.hasMoreElements())
      {
        String name = (String)attributeNames.nextElement();
        str += " | "+name+": ";
        Object value = ssn.getAttribute(name);
        if(value instanceof byte[])
          str += "byte["+((byte[])value).length+"]";
        else
          str += ""+value;
      }
    }
    if(str.length() > 0)
      str = str.substring(3);
    log.println("HttpSecurityService: "+
      connectionId+": Session Attributes [ "+str+" ]");
  }

  /**
   * Returns the Ralroto-Connection-Id header or the client address and port.
   */
  protected String getConnectionId(HttpServletRequest req)
    throws SecurityProviderException
  {
    // The id keys the context pool, so every leg of one handshake must produce the same value. A
    // connection-id header is used as given once validate type 31 accepts it; otherwise the result
    // is the remote address and port joined by ':'.
    String cid = req.getHeader("Ralroto-Connection-Id");
    if(cid != null)
    {
      Object vali = validate(cid, 31);
      if(vali != cid)
        throw new SecurityProviderException(0,
          "Invalid characters in Ralroto-Connection-Id: "+vali);
      return cid;
    }
    String p = null;
    int remotePort = req.getRemotePort();
    // A port below 1 means the container supplied none. A REMOTE_PORT header and then a
    // REMOTE_PORT request attribute are tried before giving up.
    if(remotePort < 1)
    {
      p = req.getHeader("REMOTE_PORT");
      if(p == null || (remotePort = Integer.parseInt(p)) < 1)
      {
        p = (String)req.getAttribute("REMOTE_PORT");
        if(p == null || (remotePort = Integer.parseInt(p)) < 1)
          throw new SecurityProviderException(0, 
            "Insufficient getRemotePort value: "+remotePort);
      }
    }
    return req.getRemoteAddr() + ":" + remotePort;
  }

  /**
   * Package-level entry to the overridable getConnectionId, returning the same result.
   */
  String _getConnectionId(HttpServletRequest req)
    throws SecurityProviderException
  {
    return getConnectionId(req);
  }

  /**
   * Rebuilds an authenticated provider from state exported into an existing session; no session,
   * or no attribute, gives null, and no session is created. If import fails, the attribute is
   * removed so later requests do not retry the same state, and the exception still reaches the
   * caller.
   */
  SecurityProvider loadProviderState(HttpServletRequest req, String id)
    throws SecurityProviderException
  {
    HttpSession ssn = req.getSession(false);
    if(ssn != null)
    {
      if(LogStream.level >= 4)
        log.println(
          "HttpSecurityService: "+"Loading provider state from session "+ssn.getId());
      byte[] providerState = (byte[])ssn.getAttribute(RALROTO_FILTER_PROVIDER_STATE);
      if(providerState != null)
      {
        if(LogStream.level >= 4)
          log.println(
            "HttpSecurityService: "+"Importing provider state");
        try
        {
          SecurityProvider provider = newSecurityProvider();
          provider.importState(providerState);
          return provider;
        }
        catch(SecurityProviderException spe)
        {
          ssn.removeAttribute(RALROTO_FILTER_PROVIDER_STATE);
          throw spe;
        }
      }
    }
    return null;
  }

  /**
   * Creates the session if needed. The stored bytes are what loadProviderState imports on later
   * requests.
   */
  void storeProviderState(HttpServletRequest req, SecurityProvider provider, String id)
    throws SecurityProviderException
  {
    HttpSession ssn = req.getSession(true);
    if(LogStream.level >= 4)
      log.println("HttpSecurityService: "+
        id+": Installing SecurityProvider state");
    byte[] providerState = (byte[])provider.exportState();
    ssn.setAttribute(RALROTO_FILTER_PROVIDER_STATE, providerState);
    if(LogStream.level >= 4)
      log.println("HttpSecurityService: "+
        id+": SecurityProvider state installed");
  }

  /**
   * Removes only the provider attribute; the session and its other attributes remain.
   */
  void removeProviderState(HttpServletRequest req, String id)
    throws SecurityProviderException
  {
    HttpSession ssn = req.getSession(false);
    if(ssn != null)
      ssn.removeAttribute(RALROTO_FILTER_PROVIDER_STATE);
  }

  /**
   * Lookup and creation happen under the pool lock, so two concurrent requests with one connection
   * id cannot each create a context. The timestamp that removeAuthContext reports is stored only
   * at log level 4 and above.
   */
  SecurityProvider getAuthContext(String connectionId, HttpServletRequest req)
    throws SecurityProviderException
  {
    SecurityProvider ctx;
    boolean isNew;
    synchronized(authContexts)
    {
      ctx = authContexts.get(connectionId);
      isNew = (ctx == null);
      if(isNew)
      {
        ctx = newSecurityProvider();
        if(authContexts.put(connectionId, ctx) != null)
          if(LogStream.level >= 4)
            log.println("HttpSecurityService: "+
              connectionId+": Disposed existing AuthContext");
      }
    }
    if(isNew)
    {
      if(LogStream.level >= 4)
      {
        ctx.put("hss.timestamp", System.currentTimeMillis());
        log.println("HttpSecurityService: "+
          connectionId+": Created new AuthContext");
      }
      return ctx;
    }
    return ctx;
  }

  /**
   * Returns the removed context, or null if none was pooled. Elapsed time is logged only when the
   * context carries the timestamp set by getAuthContext.
   */
  SecurityProvider removeAuthContext(String connectionId)
    throws SecurityProviderException
  {
    SecurityProvider ctx;
    synchronized(authContexts)
    {
      ctx = authContexts.remove(connectionId);
    }
    // a context that failed after it completed was removed already
    if(LogStream.level >= 4 && ctx != null)
    {
      Long tsl = (Long)ctx.remove("hss.timestamp");
      if(tsl != null)
      {
        long now = System.currentTimeMillis();
        log.println(
          "HttpSecurityService: "+connectionId+": Removed AuthContext: "+
          (now-tsl.longValue())+" ms elapsed");
      }
    }
    return ctx;
  }

  /**
   * Records the last status set through it, starting at 200, so doFilter can tell afterwards
   * whether onException marked the request 403.
   */
  class HttpStatusServletResponse extends HttpServletResponseWrapper
  {
    int sc = HttpServletResponse.SC_OK;

    HttpStatusServletResponse(HttpServletResponse rsp)
    {
      super(rsp);
    }

    public void setStatus(int sc)
    {
      super.setStatus(sc);
      this.sc = sc;
    }

    public void setStatus(int sc, String sm)
    {
      super.setStatus(sc); // Servlet 6 has no setStatus(int, String)
      this.sc = sc;
    }

    public int getStatus()
    {
      return sc;
    }
  }

  /**
   * Hook called after a failed handshake or login, receiving the context or provider involved. The
   * default marks access-denied failures with 403, which doFilter later reads back to answer 403
   * without a challenge. At level 4 it also logs request diagnostics.
   */
  protected void onException(SecurityProviderException spe,
    HttpServletRequest req, HttpServletResponse rsp,
    SecurityProvider provider)
    throws SecurityProviderException
  {
    if(spe.getCode() == SecurityProviderException.STATUS_ACCESS_DENIED)
      rsp.setStatus(HttpServletResponse.SC_FORBIDDEN); // read back as isForbidden
    if(LogStream.level >= 4)
    {
      String requestPath = null;
      boolean isAnonymous = false, isLogout = false;
      try
      {
        requestPath = getRequestPath(req);
        isAnonymous = isAnonymous(req);
        isLogout = isLogout(req);
      }
      catch(ServletException se)
      {
      }
      log.println(
        "HttpSecurityService: onException: "+spe.getMessage()+": "+
          "getConnectionId="+getConnectionId(req)+","+
          "getRequestCredential="+getRequestCredential(req)+","+
          "getRequestPath="+requestPath+","+
          "isAnonymous="+isAnonymous+","+
          "isLogout="+isLogout+","+
          "bindingsCertHash="+(bindingsCertHash == null? "null": ("("+
            bindingsCertHash.length+" bytes)"))+","+
          "bindingsTargetSpns="+(bindingsTargetSpns == null? "null": ("("+
            bindingsTargetSpns.size()+")"))
      );
    }
  }

  /**
   * Three flags drive the result. isUnauthorized and isChallengeRequired start equal to
   * isProtected and are cleared as a source authorizes the request, while isForbidden starts true
   * when the provider supports no token mechanism. Sources are tried in order: session state, the
   * anonymous parameter, the Authorization token, then credential parameters; later sources may
   * replace an earlier provider.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {

    // Update serviceProperties from properties.path if necessary

    if(propertiesPath != null)
    {
      synchronized(this)
      {
        // Checks the properties file at most once every five seconds, under the instance lock so
        // that only one request reloads. lastStat is pushed forward in finally, so a failed reload
        // is not retried by every request in the meantime.
        if(System.currentTimeMillis() > lastStat)
        {
          try
          {
            init(false);
          }
          catch(SecurityProviderException spe)
          {
            spe.printStackTrace(log);
            throw new ServletException(
              "Failed to re-initialize HttpSecurityService", spe);
          }
          finally
          {
            lastStat =  System.currentTimeMillis() + 5000;
          }
        }
      }
    }

    int sc;

    HttpServletRequest req = (HttpServletRequest)request;
    // Wrapped so that a status set by onException can be read back at the end.
    HttpStatusServletResponse rsp = new HttpStatusServletResponse(
      (HttpServletResponse)response);

    // All requests are protected unless the excludes includes the request resource path

    boolean isProtected = isProtected(req);
    boolean isLogout, isAnonymous;

    isLogout = isAnonymous = false;
    boolean isUnauthorized = isProtected;
    boolean isChallengeRequired = isProtected;
    SecurityProvider provider = null;
    byte[] token = null;
    Object credential = null;
    String connectionId = null;
    // With neither token mechanism available a client cannot answer a challenge, so an
    // unauthenticated protected request is answered with 403.
    boolean isForbidden = (!capabilitiesAcceptSpnego &&
                           !capabilitiesAcceptNtlmssp);

    try
    {

      // 1. Identify request connection and tokens

      connectionId = getConnectionId(req);
      if(LogStream.level >= 3)
      {
        String msg = "HttpSecurityService: "+connectionId+
          ": C: "+req.getMethod()+" "+getRequestPath(req);
        if(LogStream.level >= 5)
          msg += " | Request Headers [ "+requestHeadersToString(req)+" ]";
        log.println(msg);
        if(LogStream.level >= 6)
          logSessionAttributes(req, connectionId);
      }
      
      isLogout = isLogout(req);
      if(isLogout)
      {
        if(LogStream.level >= 4)
          log.println(
            "HttpSecurityService: "+connectionId+": "+
            "isLogout=true, removing provider state");
        // Logout only clears the session state. Because the session branch is skipped, provider
        // stays null, and a protected request stays unauthorized unless a token or credentials in
        // the same request authenticate it.
        removeProviderState(req, getConnectionId(req));
      }
      else
      if(isProtected)
      {
        try
        {
          // A SecurityProvider in the HTTP Session authorizes the request
          provider = loadProviderState(req, getConnectionId(req));
          // Restored session state authorizes the request without a new handshake. A restore
          // failure is only logged, leaving the request to the other sources.
          if(provider != null)
          {
            isUnauthorized = isChallengeRequired = false;
          }
          else
          if(LogStream.level >= 4)
            log.println(
              "HttpSecurityService: "+
              "No provider state: "+
              "isProtected="+isProtected);
        }
        catch(SecurityProviderException spe)
        {
          // Provider state could not be restored
          if(LogStream.level >= 1)
            spe.printStackTrace(log);
        }
      }

      try
      {
        // Taken only when no session state was restored. It stores a provider marked anonymous=1,
        // so later requests restore it like a real login. The assignment inside the condition
        // records isAnonymous for logging.
        if(provider == null && (isAnonymous = isAnonymous(req)))
        {
          if(loadProviderState(req, getConnectionId(req)) == null)
          {
            if(LogStream.level >= 4)
              log.println(
                "HttpSecurityService: "+
                "isAnonymous=true, installing anonymous provider state");
            provider = newSecurityProvider();
            provider.put("anonymous", "1");
            storeProviderState(req, provider, getConnectionId(req));
            isUnauthorized = isChallengeRequired = false;
          }
        }
      }
      catch(SecurityProviderException spe)
      {
        if(LogStream.level >= 1)
          spe.printStackTrace(log);
        if(provider != null)
        {
          try
          {
            provider.dispose();
          }
          catch(SecurityProviderException ignore)
          {
          }
          provider = null;
        }
      }

      // 4. Try token authentication

      if((!capabilitiesAcceptSpnego && !capabilitiesAcceptNtlmssp))
      {
        if(LogStream.level >= 4)
          log.println(
            "HttpSecurityService: "+
            "SecurityProvider does not support token authentication");
        // No challenge can be offered, so an unauthorized request ends as 403 through isForbidden
        // instead of carrying a WWW-Authenticate header.
        isChallengeRequired = false;
      }
      else // TOKEN AUTHENTICATION
      {
        // token changes meaning here: the decoded client token goes in, and after acceptSecContext
        // it holds the reply token for the challenge header, or null when none is needed.
        token = getToken(req, connectionId);
        if(token != null)
        {
          SecurityProvider ctx = getAuthContext(connectionId, req);
          try
          {
            if(LogStream.level >= 4)
              log.println("HttpSecurityService: "+
                connectionId+": acceptSecContext("+token.length+")");
            token = ctx.acceptSecContext(token, 0, token.length);
            // A reply token means another round trip, and the next request on the same connection
            // reuses the pooled context.
            isChallengeRequired = (token != null);
            if(!ctx.isComplete())
            {
              isUnauthorized = true;
            }
            else
            {
              if(LogStream.level >= 2)
                log.println(
                  "HttpSecurityService: "+
                  connectionId+": "+ctx.getIdentity()+" successfully authenticated");

              // Remove the context from the pool

              removeAuthContext(connectionId);

              // The completed context has already left the pool, so it is never reused. Without a
              // session provider, it must pass the channel-binding and group checks before its
              // state is stored and it authorizes the request; any failure lands in the catch
              // below.
              if(provider == null)
              {
                checkContextBindings(connectionId, ctx, req, rsp);
                isAllowedAccess(ctx, req, rsp);
                storeProviderState(req, ctx, connectionId);
                provider = ctx;
                isUnauthorized = false;
              }
              else // RE-AUTHENTICATION!
              {
                // A session provider already authorizes the request, so the fresh context is
                // disposed and the existing identity is kept.
                if(LogStream.level >= 4)
                  log.println(
                    "HttpSecurityService: "+
                    connectionId+": Disposing auth context and keeping existing provider: "+
                    provider.getName()
                  );
                ctx.dispose();
              }
            }
          }
          catch(SecurityProviderException spe) // fallback to login
          {
            if(LogStream.level >= 2)
            {
              if(LogStream.level >= 4 || spe.getCode() == SecurityProviderException.STATUS_BINDINGS_FAILURE)
                spe.printStackTrace(log);
              log.println("HttpSecurityService: "+
                connectionId+": Authentication failed: "+spe.getMessage());
            }
            // Clearing the reply token lets credential parameters be tried next. Removing the
            // context makes the next attempt start a new handshake, and onException may mark the
            // response 403.
            token = null;
            removeAuthContext(connectionId);
            onException(spe, req, rsp, ctx);
          }
        }
      }

      // 5. Fall back to explicit credential parameters

      if(token == null)
      {
        // Credential parameters are consulted only when no reply token is pending, which covers
        // requests without a usable Authorization header and failed handshakes.
        credential = getRequestCredential(req);
        if(credential != null)
        {
          if(LogStream.level >= 4)
            log.println("HttpSecurityService: "+connectionId+
              ": Explicit username and password credential parameters supplied: "+
              credential);
          // Login uses a new provider. Only after authentication and group checks pass is its
          // state stored, with any earlier provider disposed and replaced.
          SecurityProvider tprovider = newSecurityProvider();
          try
          {
            tprovider.authenticate(credential);
            isAllowedAccess(tprovider, req, rsp);
            if(LogStream.level >= 2)
              log.println(
                "HttpSecurityService: "+
                connectionId+": "+tprovider.getIdentity()+" successfully logged in");
            storeProviderState(req, tprovider, connectionId);
            if(provider != null)
              provider.dispose();
            provider = tprovider;
            isUnauthorized = isChallengeRequired = false;
          }
          catch(SecurityProviderException spe)
          {
            if(LogStream.level >= 2)
            {
              log.println("HttpSecurityService: "+connectionId+
                ": Login failed: "+spe.getMessage());
              if(LogStream.level >= 4)
                spe.printStackTrace(log);
            }
            // A failed login also drops the stored session state, so an existing login does not
            // survive a bad attempt. No challenge is sent for it.
            removeProviderState(req, connectionId);
            isUnauthorized = true;
            isChallengeRequired = false;
            onException(spe, req, rsp, tprovider);
            tprovider.dispose();
          }
        }
      }
    }

   /*******************************************
    * NETWORK OR PROTOCOL ERROR OR NO PROVIDER
    */

    catch(SecurityProviderException spe)
    {
      // Errors not handled by the inner catches, such as an unusable connection id or a rejected
      // Authorization header, deny the request without a challenge and release any provider.
      if(LogStream.level >= 3)
      {
        if(LogStream.level >= 4)
          spe.printStackTrace(log);
        else
          log.println("HttpSecurityService: "+connectionId+": "+spe);
      }
      isUnauthorized = true;
      isChallengeRequired = false;
      if(provider != null)
      {
        try
        {
          provider.dispose();
        }
        catch(SecurityProviderException ignore)
        {
        }
        provider = null;
      }
    }

    // A 403 recorded by onException is honoured only when no reply token is pending.
    if(token == null && !isForbidden)
      isForbidden = (rsp.getStatus() == HttpServletResponse.SC_FORBIDDEN); // ACL forbidden

    // A forbidden answer never carries a challenge.
    if(isForbidden)
      isChallengeRequired = false;

    if(LogStream.level >= 4)
    {
      int size = 0;
      synchronized(authContexts)
      {
        size = authContexts.size();
      }
      log.println(
        "HttpSecurityService: "+connectionId+": "+
          "isProtected="+isProtected+", "+
          "token="+(token == null? "null": ("("+token.length+" bytes)"))+", "+
          "credential="+credential+", "+
          "provider="+(provider == null? "null": ("("+provider.size()+" properties)"))+", "+
          "isLogout="+isLogout+", "+
          "isAnonymous="+isAnonymous+", "+
          "isChallengeRequired="+isChallengeRequired+", "+
          "isUnauthorized="+isUnauthorized+", "+
          "isForbidden="+isForbidden+", "+
          "authContexts.size="+size+", "+
          "bindingsCertHash="+(bindingsCertHash == null? "null": ("("+
            bindingsCertHash.length+" bytes)"))+", "+
          "bindingsTargetSpns="+(bindingsTargetSpns == null? "null": ("("+
            bindingsTargetSpns.size()+")"))
      );
    }
    /**********************
     * SEND CHALLENGE
     */

    String rhdr = null;
    // NTLM is offered in preference to Negotiate when the provider accepts both. A pending reply
    // token is appended in Base64 after a space; otherwise the bare scheme name starts a new
    // handshake.
    if(isChallengeRequired)
    {
      // Skip any remaining request body before sending the challenge

      long tot = req.getInputStream().skip(Long.MAX_VALUE);
      if(LogStream.level >= 4)
        log.println(
          "HttpSecurityService: "+
          "Skipped "+tot+" bytes in input stream");

      if(capabilitiesAcceptNtlmssp)
        rhdr = "NTLM";
      else
      if(capabilitiesAcceptSpnego)
        rhdr = "Negotiate";
      else
        throw new ServletException(connectionId+
          ": Invalid state: isChallengeRequired = true but capabilitiesAcceptXxx = false");
      if(token != null)
        rhdr += ' '+Base64.encode(token);
      rsp.setHeader("WWW-Authenticate", rhdr);
    }


    if(isUnauthorized)
    {
      String sm;

      // 403 when forbidden, otherwise 401. The fallback page redirects by script and also links to
      // fallbackLocation, which is inserted exactly as configured.
      sc = (isForbidden? HttpServletResponse.SC_FORBIDDEN: HttpServletResponse.SC_UNAUTHORIZED);
      sm = (isForbidden? "403 Forbidden": "401 Unauthorized");
      rsp.setStatus(sc);
      if(fallbackLocation != null)
      {
        rsp.setContentType("text/html");
        String body =
          "<!DOCTYPE html>\r\n"+
          "<html><head>\r\n"+
          "<script type='text/javascript'>\r\n"+
          "<!--\r\n"+
          "window.location='"+fallbackLocation+"';\r\n"+
          "//-->\r\n"+
          "</script>\r\n"+
          "</head><body><h3>"+sm+"</h3>\r\n"+
          "<p>Please visit this link: "+
          "<a href='"+fallbackLocation+"'>"+fallbackLocation+"</a></p>\r\n"+
          "</body></html>\r\n";
        // The length is the body's character count.
        rsp.setContentLength(body.length());
        ServletOutputStream os = rsp.getOutputStream();
        os.print(body); os.close();
      }
      else
        rsp.setContentLength(0);
      rsp.flushBuffer();

      if(LogStream.level >= 4)
      {
        log.println("HttpSecurityService: "+
          connectionId+": S: "+sm);
        if(rhdr != null)
        {
          String hval = rhdr;
          if(hval.length() > 20)
            hval = hval.substring(0, 20)+"...";
          log.println("HttpSecurityService: "+
            connectionId+":    WWW-Authenticate: "+hval);
        }
      }
    }
    else
    {
      // Reaching the chain with a challenge still pending is an inconsistent state, so it raises
      // an exception instead of passing the request on.
      if(isChallengeRequired)
        throw new ServletException(connectionId+
          ": Invalid state: isUnauthorized = false but isChallengeRequired = true");
      // Only requests with a provider, authenticated or anonymous, get the wrapper carrying it;
      // unprotected requests with no provider pass through unwrapped.
      if(provider != null)
      {
        HttpSecurityServletRequest wreq = new HttpSecurityServletRequest(req, this, provider);
        wreq.isProtected = isProtected;
        req = wreq;
      }
      if(LogStream.level >= 4)
        log.println("HttpSecurityService: "+connectionId+
          ": Calling chain.doFilter");
      chain.doFilter(req, rsp);
    }
  }

}
