package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralroto.License;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.Samba;
import ralroto.util.Base64;
import ralroto.util.LogStream;

/** ralroto.https.Handler's connection against Jetty over TLS with a self-signed certificate. */
class HttpClientTest {

    /**
     * /start sets a cookie and redirects to /echo, which answers chunked with what it got; /away sets a
     * host-only cookie and redirects to /echo on localhost.
     */
    public static class Echo extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
            if (req.getPathInfo().equals("/start")) {
                rsp.addHeader("Set-Cookie", "sid=abc123; Path=/app; HttpOnly");
                rsp.addHeader("Set-Cookie", "gone=; Path=/none"); // an empty value, on a path not asked for
                rsp.sendRedirect("/app/echo?n=1");
                return;
            }
            if (req.getPathInfo().equals("/away")) {
                rsp.addHeader("Set-Cookie", "secret=s2");
                rsp.sendRedirect("https://localhost:" + req.getLocalPort() + "/app/echo");
                return;
            }
            rsp.setHeader("X-Seen", req.getHeader("X-Test"));
            PrintWriter w = rsp.getWriter();
            w.print("cookie=" + req.getHeader("Cookie"));
            w.flush(); // commits the response without a length: chunked
            w.print(" query=" + req.getQueryString());
        }
    }

    /** NtlmSecurityProvider's acceptor with the service account the filter's init refuses: 401s, a failure in the body. */
    public static class Dc extends HttpServlet {
        NtlmSecurityProvider acc;

        protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
            String auth = req.getHeader("Authorization");
            rsp.setStatus(401);
            rsp.setHeader("WWW-Authenticate", "NTLM");
            if (auth == null) return;
            try {
                if (acc == null) acc = new NtlmSecurityProvider(Map.of("bindstr", Samba.DC, "dns.records.path", Samba.DNS_RECORDS,
                        "service.acctname", Samba.SERVICE_ACCOUNT, "service.password", Samba.SERVICE_PASSWORD));
                byte[] t = Base64.decode(auth.substring(5));
                rsp.setHeader("WWW-Authenticate", "NTLM " + Base64.encode(acc.acceptSecContext(t, 0, t.length)));
            } catch (SecurityProviderException e) {
                acc = null;
                rsp.getWriter().print(e.getCode() + " " + e.getMessage());
            }
        }
    }

    @TempDir
    Path dir;
    String password;

    @Test
    void getFollowsRedirectSendsCookieBackAndReadsChunkedBody() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        ctx.addServlet(Echo.class, "/*");
        try (TlsServer tls = new TlsServer(dir, "CN=127.0.0.1", "dns:localhost,ip:127.0.0.1", ctx)) {
            URL url = new URL(null, tls.url("/app/start"), new ralroto.https.Handler());
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            assertEquals(HttpURLConnection.class, conn.getClass());
            conn.setRequestProperty("X-Test", "hello");
            conn.connect(); // a caller may connect first; the header set before is still sent
            assertEquals(200, conn.getResponseCode());
            assertEquals("hello", conn.getHeaderField("x-seen"));
            assertEquals("chunked", conn.getHeaderField("Transfer-Encoding"));
            assertEquals("/app/echo", conn.getURL().getPath());
            assertEquals("cookie=sid=abc123 query=n=1", new String(conn.getInputStream().readAllBytes()));
            conn.disconnect();
            // the cookie 127.0.0.1 set does not follow the redirect to another host
            conn = (java.net.HttpURLConnection) new URL(null, tls.url("/app/away"), new ralroto.https.Handler()).openConnection();
            assertEquals("cookie=null query=null", new String(conn.getInputStream().readAllBytes()));
            assertEquals("localhost", conn.getURL().getHost());
            conn.disconnect();
        }
    }

    @Test
    void ntlmThroughTheFilterAndToTheDc() throws Exception {
        Samba.start();
        Path log = dir.resolve("ralroto.log");
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        // sets a cookie with the client's port on the first leg, shows the cookie each leg sends
        ctx.addFilter(new FilterHolder((Filter) (req, rsp, chain) -> {
            String cookie = ((HttpServletRequest) req).getHeader("Cookie");
            if (cookie == null) ((HttpServletResponse) rsp).addHeader("Set-Cookie", "sid=" + req.getRemotePort() + "; Path=/");
            ((HttpServletResponse) rsp).setHeader("X-Cookie", cookie);
            chain.doFilter(req, rsp);
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // NtlmSecurityProvider without a service account names its domain from these properties
        ctx.addFilter(HttpSecurityService.class, "/filter", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(Map.of(
                "ralroto.domain.netbios.name", Samba.DOMAIN, "ralroto.domain.dns.name", Samba.DNS_DOMAIN,
                "ralroto.log.path", log.toString(), "ralroto.log.level", "2"));
        ctx.addServlet(Dc.class, "/*");
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(Samba.USER + "@" + Samba.DNS_DOMAIN, password.toCharArray());
            }
        });
        try (TlsServer tls = new TlsServer(dir, "CN=127.0.0.1", "ip:127.0.0.1", ctx)) {
            password = Samba.PASSWORD;
            // the filter takes the Type 3 to the validation, which needs the service account
            assertEquals("", ntlm(tls, "/app/filter"));
            assertTrue(Files.readString(log).contains(": Authentication failed: Property not set: service.password"));
            // the DC accepts the password, then the licence refuses; a wrong one the DC refuses
            String alice = Samba.DOMAIN + "\\" + Samba.USER;
            assertEquals("0 A licence is required to authenticate " + alice + ": " + License.info(), ntlm(tls, "/app/dc"));
            password = "Wrong.Pw-1";
            assertEquals("2 The supplied credentials are invalid: " + alice, ntlm(tls, "/app/dc"));
        } finally {
            Authenticator.setDefault(null);
            LogStream.setLevel(1);
        }
    }

    /** Runs the client to the final 401, which got the first leg's cookie on the same connection; returns its body. */
    static String ntlm(TlsServer tls, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(null, tls.url(path), new ralroto.https.Handler()).openConnection();
        assertEquals(401, conn.getResponseCode());
        assertTrue(conn.ntlm.isComplete()); // it took the Type 2 and sent its Type 3
        assertEquals("NTLM", conn.getHeaderField("WWW-Authenticate"));
        assertEquals("sid=" + conn.sock.getLocalPort(), conn.getHeaderField("X-Cookie"));
        String body = new String(conn.getErrorStream().readAllBytes());
        conn.disconnect();
        return body;
    }
}
