package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralroto.security.Properties;

/** The certificate a Jetty TLS connector presents, read for the channel bindings and SPNs. */
class HttpX509Test {

    @TempDir
    Path dir;

    @Test
    void readsTheServiceCertificateOfAnHttpsUrl() throws Exception {
        File p12 = dir.resolve("server.p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
                "-keyalg", "EC", "-dname", "CN=web.example.test", "-ext", "san=dns:web.example.test,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        X509Certificate expected = (X509Certificate) ks.getCertificate("web");

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(p12.getPath());
        ssl.setKeyStorePassword("changeit");
        Server server = new Server();
        ServerConnector tls = new ServerConnector(server, ssl);
        tls.setHost("127.0.0.1");
        server.addConnector(tls);
        server.start();

        // the JVM's trust for HttpsURLConnection takes the test's self-signed certificate
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        try {
            URL url = new URL("https://127.0.0.1:" + tls.getLocalPort() + "/app/");
            X509Certificate cert = HttpX509.getServiceCertificate(new HashMap(), new Properties(), url);
            assertEquals(expected, cert);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            server.stop();
        }
    }
}
