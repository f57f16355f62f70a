package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ralroto.https.Handler's connection against Jetty over TLS with a self-signed certificate. */
class HttpClientTest {

    /** /start sets a cookie and redirects to /echo, which answers chunked with what it got. */
    public static class Echo extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
            if (req.getPathInfo().equals("/start")) {
                rsp.addHeader("Set-Cookie", "sid=abc123; Path=/app; HttpOnly");
                rsp.sendRedirect("/app/echo?n=1");
                return;
            }
            rsp.setHeader("X-Seen", req.getHeader("X-Test"));
            PrintWriter w = rsp.getWriter();
            w.print("cookie=" + req.getHeader("Cookie"));
            w.flush(); // commits the response without a length: chunked
            w.print(" query=" + req.getQueryString());
        }
    }

    @TempDir
    Path dir;

    @Test
    void getFollowsRedirectSendsCookieBackAndReadsChunkedBody() throws Exception {
        String p12 = dir.resolve("server.p12").toString();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(p12);
        ssl.setKeyStorePassword("changeit");
        Server server = new Server();
        ServerConnector tls = new ServerConnector(server, ssl);
        tls.setHost("127.0.0.1");
        server.addConnector(tls);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        ctx.addServlet(Echo.class, "/*");
        server.setHandler(ctx);
        server.start();

        // the connection's TLS trust is the HttpsURLConnection default
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        try {
            URL url = new URL(null, "https://127.0.0.1:" + tls.getLocalPort() + "/app/start", new ralroto.https.Handler());
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            assertEquals(HttpURLConnection.class, conn.getClass());
            conn.setRequestProperty("X-Test", "hello");
            assertEquals(200, conn.getResponseCode());
            assertEquals("hello", conn.getHeaderField("x-seen"));
            assertEquals("chunked", conn.getHeaderField("Transfer-Encoding"));
            assertEquals("/app/echo", conn.getURL().getPath());
            assertEquals("cookie=sid=abc123 query=n=1", new String(conn.getInputStream().readAllBytes()));
            conn.disconnect();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            server.stop();
        }
    }
}
