package ralroto.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory of the JVM's default SSLContext (as it is when getDefault is called), used for
 * START_TLS when ldap.tls.sslsocketfactory.classname is not set, and as JNDI's socket factory for
 * ldaps URLs: a socket to a named host is an LdapSocket, resolved through the provider's Dns,
 * with TLS over it.
 */
public class StartTlsSocketFactory extends SSLSocketFactory {

  final SSLSocketFactory ssf;

  StartTlsSocketFactory( SSLSocketFactory ssf ) {
    this.ssf = ssf;
  }

  public static SocketFactory getDefault() {
    try {
      return new StartTlsSocketFactory( SSLContext.getDefault().getSocketFactory() );
    } catch ( NoSuchAlgorithmException nsae ) {
      throw new IllegalStateException( nsae );
    }
  }

  public String[] getDefaultCipherSuites() {
    return ssf.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return ssf.getSupportedCipherSuites();
  }

  public Socket createSocket( Socket s, String host, int port, boolean autoClose )
    throws IOException {
    return ssf.createSocket( s, host, port, autoClose );
  }

  public Socket createSocket( String host, int port ) throws IOException {
    return ssf.createSocket( new LdapSocket( host, port ), host, port, true );
  }

  public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
    throws IOException {
    return ssf.createSocket( host, port, localHost, localPort );
  }

  public Socket createSocket( InetAddress host, int port ) throws IOException {
    return ssf.createSocket( host, port );
  }

  public Socket createSocket( InetAddress address, int port, InetAddress localAddress,
                              int localPort ) throws IOException {
    return ssf.createSocket( address, port, localAddress, localPort );
  }

}
