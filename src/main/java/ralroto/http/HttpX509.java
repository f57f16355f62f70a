package ralroto.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * Reads the certificate an HTTPS service presents, for the channel bindings
 * hash and the SPNs of its subject alternative names.
 */
public class HttpX509
{
  /**
   * Returns the server certificate of the TLS handshake with url. The
   * handshake is that of any HttpsURLConnection, or of HttpURLConnection
   * under ralroto.https.Handler: the JVM's (or the HttpsURLConnection
   * default) trust and hostname checks apply.
   */
  public static X509Certificate getServiceCertificate(Map serviceProperties,
    Properties providerProperties, URL url)
    throws SecurityProviderException
  {
    java.net.HttpURLConnection conn = null;
    try
    {
      URLConnection uconn = url.openConnection();
      if(!(uconn instanceof HttpsURLConnection) && !(uconn instanceof
        HttpURLConnection && url.getProtocol().equals("https")))
        throw new SecurityProviderException(0,
          "Not an https URL: "+url);
      conn = (java.net.HttpURLConnection)uconn;
      conn.connect();
      Certificate[] certs = conn instanceof HttpsURLConnection?
        ((HttpsURLConnection)conn).getServerCertificates():
        ((SSLSocket)((HttpURLConnection)conn).sock).getSession().getPeerCertificates();
      if(LogStream.level >= 4)
        LogStream.getInstance().println("HttpX509: "+url+": "+
          ((X509Certificate)certs[0]).getSubjectX500Principal());
      return (X509Certificate)certs[0];
    }
    catch(IOException ioe)
    {
      throw new SecurityProviderException(0,
        "Failed to read the service certificate of "+url, ioe);
    }
    finally
    {
      if(conn != null)
        conn.disconnect();
    }
  }
}
