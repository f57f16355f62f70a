package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty on a TLS connector of 127.0.0.1 with a self-signed certificate made by keytool, trusted
 * by HttpsURLConnection's default socket factory until close().
 */
class TlsServer implements AutoCloseable {

    final KeyStore keyStore;
    final Server server = new Server();
    final ServerConnector connector;
    final SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();

    TlsServer(Path dir, String dname, String san, Handler handler) throws Exception {
        String p12 = dir.resolve("server.p12").toString();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
                "-keyalg", "EC", "-dname", dname, "-ext", "san=" + san, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(p12);
        ssl.setKeyStorePassword("changeit");
        connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        if (handler != null) server.setHandler(handler);
        server.start();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    String url(String path) {
        return "https://127.0.0.1:" + connector.getLocalPort() + path;
    }

    public void close() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        server.stop();
    }
}
