package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;


import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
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
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        ctx.addServlet(Echo.class, "/*");
        try (TlsServer tls = new TlsServer(dir, "CN=127.0.0.1", "ip:127.0.0.1", ctx)) {
            URL url = new URL(null, tls.url("/app/start"), new ralroto.https.Handler());
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            assertEquals(HttpURLConnection.class, conn.getClass());
            conn.setRequestProperty("X-Test", "hello");
            assertEquals(200, conn.getResponseCode());
            assertEquals("hello", conn.getHeaderField("x-seen"));
            assertEquals("chunked", conn.getHeaderField("Transfer-Encoding"));
            assertEquals("/app/echo", conn.getURL().getPath());
            assertEquals("cookie=sid=abc123 query=n=1", new String(conn.getInputStream().readAllBytes()));
            conn.disconnect();
        }
    }
}
