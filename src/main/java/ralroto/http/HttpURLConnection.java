package ralroto.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Base64;

/**
 * An HTTP/1.1 connection for http and https URLs (TLS through the
 * HttpsURLConnection default SSLSocketFactory, with its host name checked).
 * Redirects are followed and, on a 401 with WWW-Authenticate: NTLM, the
 * NTLMSSP exchange is run with an NtlmSecurityProvider initiator on the same
 * kept-alive connection with the user and password of java.net.Authenticator.
 * Cookies the server sets are sent back on later requests of this connection
 * while they go to the same protocol, host and port.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
{
  Socket sock;
  InputStream in;
  HeaderList rspHeaders;
  InputStream body;
  ByteArrayOutputStream reqBody;
  CookieList cookies = new CookieList();
  SecurityProvider ntlm;
  Map requestProperties;

  public HttpURLConnection(URL url)
  {
    super(url);
  }

  public void connect() throws IOException
  {
    if(connected)
      return;
    if(requestProperties == null)
      requestProperties = getRequestProperties(); // only readable before connect
    String host = url.getHost();
    int port = url.getPort() == -1? url.getDefaultPort(): url.getPort();
    if(url.getProtocol().equals("https"))
    {
      SSLSocket ssl = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
      SSLParameters params = ssl.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(params);
      ssl.startHandshake();
      sock = ssl;
    }
    else
      sock = new Socket(host, port);
    sock.setSoTimeout(getReadTimeout());
    in = sock.getInputStream();
    connected = true;
  }

  public void disconnect()
  {
    try
    {
      if(sock != null)
        sock.close();
    }
    catch(IOException ignore)
    {
    }
    sock = null;
    connected = false;
  }

  public boolean usingProxy()
  {
    return false;
  }

  public OutputStream getOutputStream() throws IOException
  {
    if(rspHeaders != null)
      throw new IOException("Response already read");
    if(reqBody == null)
    {
      reqBody = new ByteArrayOutputStream();
      if(method.equals("GET"))
        method = "POST";
    }
    return reqBody;
  }

  String readLine() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int c;
    while((c = in.read()) != '\n')
    {
      if(c == -1)
        throw new IOException("Connection closed by "+url.getHost());
      if(c != '\r')
        sb.append((char)c);
    }
    return sb.toString();
  }

  /**
   * Sends the request and reads the status line and headers; the body is
   * left in the body stream.
   */
  void exchange(String authorization) throws IOException
  {
    connect();
    StringBuilder req = new StringBuilder();
    String path = url.getFile().length() == 0? "/": url.getFile();
    req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
    req.append("Host: ").append(url.getHost());
    if(url.getPort() != -1)
      req.append(':').append(url.getPort());
    req.append("\r\n");
    Iterator iter = requestProperties.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry e = (Map.Entry)iter.next();
      Iterator viter = ((List)e.getValue()).iterator();
      while(viter.hasNext())
        req.append(e.getKey()).append(": ").append(viter.next()).append("\r\n");
    }
    try
    {
      String cookie = cookies.getCookieHeader(url.getPath(), CookieList.EXCLUDES_REQUEST);
      if(cookie != null)
        req.append("Cookie: ").append(cookie).append("\r\n");
    }
    catch(CookieException ce)
    {
      throw new IOException(ce.getMessage(), ce);
    }
    if(authorization != null)
      req.append("Authorization: ").append(authorization).append("\r\n");
    if(reqBody != null)
      req.append("Content-Length: ").append(reqBody.size()).append("\r\n");
    req.append("\r\n");
    OutputStream out = sock.getOutputStream();
    out.write(HeaderList.toAsciiBytes(req.toString()));
    if(reqBody != null)
      reqBody.writeTo(out);
    out.flush();

    String status = readLine();
    if(!status.startsWith("HTTP/1.") || status.length() < 12)
      throw new IOException("Invalid status line: "+status);
    responseCode = Integer.parseInt(status.substring(9, 12));
    responseMessage = status.substring(12).trim();
    rspHeaders = new HeaderList();
    String line;
    while((line = readLine()).length() > 0)
    {
      rspHeaders.addHeader(line);
      if(rspHeaders.getKey(rspHeaders.size() - 1).equalsIgnoreCase("Set-Cookie"))
      {
        try
        {
          cookies.addAll(rspHeaders.getValue(rspHeaders.size() - 1));
        }
        catch(CookieException ce)
        {
          throw new IOException(ce.getMessage(), ce);
        }
      }
    }

    String len = rspHeaders.getValue("Content-Length");
    if("chunked".equalsIgnoreCase(rspHeaders.getValue("Transfer-Encoding")))
      body = new ChunkedInputStream();
    else
    if(len != null || method.equals("HEAD") || responseCode == HTTP_NO_CONTENT || responseCode == HTTP_NOT_MODIFIED)
      body = new LimitedInputStream(len == null || method.equals("HEAD")? 0: Long.parseLong(len));
    else
      body = in; // read to close
  }

  /**
   * Runs the request, its redirects and any NTLM exchange up to the final
   * response.
   */
  void getResponse() throws IOException
  {
    if(rspHeaders != null)
      return;
    String authorization = null;
    for(int redirects = 0; ; )
    {
      exchange(authorization);
      authorization = null;
      String auth = rspHeaders.getValue("WWW-Authenticate");
      String location = rspHeaders.getValue("Location");
      if(responseCode == HTTP_UNAUTHORIZED && auth != null && auth.startsWith("NTLM") &&
        (ntlm == null) == (auth.length() == 4))
      {
        try
        {
          if(ntlm == null)
            ntlm = newInitiator();
          if(ntlm == null)
            return;
          byte[] token = auth.length() == 4? new byte[0]: Base64.decode(auth.substring(5).trim());
          token = ntlm.initSecContext(token, 0, token.length);
          authorization = "NTLM "+Base64.encode(token);
        }
        catch(SecurityProviderException spe)
        {
          throw new IOException(spe.getMessage(), spe);
        }
      }
      else
      if(responseCode >= 300 && responseCode <= 308 && responseCode != HTTP_NOT_MODIFIED &&
        location != null && getInstanceFollowRedirects() && ++redirects < 20)
      {
        URL next = new URL(url, location);
        if(!next.getProtocol().equals(url.getProtocol()) ||
          !next.getHost().equals(url.getHost()) || next.getPort() != url.getPort())
        {
          disconnect();
          body = null;
          cookies.clear(); // they keep no host
        }
        if(responseCode == HTTP_SEE_OTHER || (responseCode <= 302 && method.equals("POST")))
        {
          method = "GET";
          reqBody = null;
        }
        url = next;
      }
      else
        return;
      // Drain the body so that the connection can take the next request
      if(body != null)
        body.transferTo(OutputStream.nullOutputStream());
      if(body == in || "close".equalsIgnoreCase(rspHeaders.getValue("Connection")))
        disconnect();
      rspHeaders = null;
    }
  }

  /**
   * An NtlmSecurityProvider for the user and password the Authenticator
   * gives, or null when it gives none.
   */
  SecurityProvider newInitiator() throws IOException, SecurityProviderException
  {
    String host = url.getHost();
    PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host,
      InetAddress.getByName(host), sock.getPort(), url.getProtocol(), null, "NTLM",
      url, Authenticator.RequestorType.SERVER);
    if(pa == null)
      return null;
    Map props = new HashMap();
    props.put("service.acctname", pa.getUserName());
    props.put("service.password", new String(pa.getPassword()));
    props.put("targetSpn", "HTTP/"+host+(url.getPort() == -1? "": ":"+url.getPort()));
    if(sock instanceof SSLSocket)
      props.put("channelBindings", X509.generateChannelBindingsHash(
        (X509Certificate)((SSLSocket)sock).getSession().getPeerCertificates()[0]));
    try
    {
      Class klass = Class.forName("ralroto.ntlm.NtlmSecurityProvider");
      Constructor cons = klass.getConstructor(new Class[] { Map.class });
      return (SecurityProvider)cons.newInstance(new Object[] { props });
    }
    catch(ReflectiveOperationException roe)
    {
      throw new SecurityProviderException(0, "Failed to create NtlmSecurityProvider", roe);
    }
  }

  public InputStream getInputStream() throws IOException
  {
    getResponse();
    if(responseCode >= 400)
      throw new IOException("Server returned HTTP response code: "+responseCode+" for URL: "+url);
    return body;
  }

  public InputStream getErrorStream()
  {
    return (rspHeaders != null && responseCode >= 400)? body: null;
  }

  public int getResponseCode() throws IOException
  {
    getResponse();
    return responseCode;
  }

  public String getResponseMessage() throws IOException
  {
    getResponse();
    return responseMessage;
  }

  public String getHeaderField(String name)
  {
    try
    {
      getResponse();
    }
    catch(IOException ioe)
    {
      return null;
    }
    return rspHeaders.getValue(name);
  }

  /**
   * Field 0 is the status line, without a key.
   */
  public String getHeaderFieldKey(int n)
  {
    return (n == 0 || getHeaderField(n) == null)? null: rspHeaders.getKey(n - 1);
  }

  public String getHeaderField(int n)
  {
    try
    {
      getResponse();
    }
    catch(IOException ioe)
    {
      return null;
    }
    if(n == 0)
      return "HTTP/1.1 "+responseCode+" "+responseMessage;
    return n <= rspHeaders.size()? rspHeaders.getValue(n - 1): null;
  }

  /** The body of a response with a Content-Length (or none) */
  class LimitedInputStream extends FilterInputStream
  {
    long left;

    LimitedInputStream(long len)
    {
      super(HttpURLConnection.this.in);
      left = len;
    }

    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1? -1: b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      if(left <= 0)
        return -1;
      int n = in.read(b, off, (int)Math.min(len, left));
      if(n == -1)
        throw new IOException("Connection closed before the end of the body");
      left -= n;
      return n;
    }

    public void close()
    {
    }
  }

  /** The body of a chunked response */
  class ChunkedInputStream extends LimitedInputStream
  {
    boolean last;

    ChunkedInputStream()
    {
      super(0);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      if(left <= 0 && !last)
      {
        String size = readLine();
        if(size.length() == 0) // CRLF ending the previous chunk
          size = readLine();
        int semi = size.indexOf(';');
        left = Long.parseLong((semi == -1? size: size.substring(0, semi)).trim(), 16);
        if(left == 0)
        {
          last = true;
          while(readLine().length() > 0) // trailers
            ;
        }
      }
      return super.read(b, off, len);
    }
  }
}
