package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralroto.License;
import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.testbed.Samba;
import ralroto.util.LogStream;

/** HttpSecurityService as the filter of a Jetty 12 context in front of a servlet that prints who it sees. */
class HttpSecurityServiceTest {

    static final String PASSWORD = "Secret-1";

    /**
     * A provider without a service account (every real one has one, and the filter hands that to
     * License.check): alice with PASSWORD, member of "administrator".
     */
    public static class Users extends SecurityProvider {
        public Users(Map props) {
            super(props);
        }

        public void authenticate(Object credential) throws SecurityProviderException {
            PasswordCredential pc = (PasswordCredential) credential;
            if (!pc.getSecurityPrincipal().getName().equals("alice") || !PASSWORD.equals(new String(pc.getPassword())))
                throw new SecurityProviderException(2, "Wrong name or password");
            identity = "alice";
        }

        public Account getAccount(String acctname, String[] attrs) {
            return identity == null ? null : (Account) Proxy.newProxyInstance(Account.class.getClassLoader(),
                    new Class[] { Account.class }, (proxy, m, args) -> args[0].equals("administrator"));
        }

        public Object exportState() {
            return identity == null ? new byte[0] : identity.getBytes();
        }

        public void importState(Object state) {
            identity = ((byte[]) state).length == 0 ? null : new String((byte[]) state);
        }
    }

    /** Users that takes the token "SPN BINDINGS-HEX" as a completed logon carrying those, as an NTLM Type 3 does. */
    public static class Tokens extends Users {
        public Tokens(Map props) {
            super(props);
        }

        public byte[] acceptSecContext(byte[] token, int off, int len) {
            String[] t = new String(token, off, len).split(" ");
            put("targetSpn", t[0]);
            put("channelBindings", HexFormat.of().parseHex(t[1]));
            identity = "alice";
            isComplete = true;
            return null;
        }
    }

    public static class Who extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
            rsp.getWriter().print("user=" + req.getRemoteUser() + " principal="
                    + (req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName())
                    + " administrator=" + req.isUserInRole("administrator") + " editor=" + req.isUserInRole("editor"));
        }
    }

    @TempDir
    Path dir;
    Server server;
    FilterHolder filter;
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();

    @AfterAll
    static void quiet() {
        LogStream.setLevel(1);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /** Starts /app with the filter's init parameters (web.xml's init-param) and the webapp root in dir. */
    String start(Map<String, String> params) throws Exception {
        server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        ctx.setBaseResourceAsPath(dir);
        filter = ctx.addFilter(HttpSecurityService.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameters(params);
        ctx.addServlet(Who.class, "/*");
        server.setHandler(ctx);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/";
    }

    HttpResponse<String> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static void assertAnswer(int status, String body, HttpResponse<String> rsp) {
        assertEquals(status, rsp.statusCode(), rsp.body());
        assertTrue(rsp.body().contains(body), rsp.body());
    }

    @Test
    void loginSessionLogoutAnonymousExcludesFallbackAndLog() throws Exception {
        Path log = dir.resolve("ralroto.log");
        String app = start(Map.of(
                "provider.classname", Users.class.getName(),
                "http.parameter.username.name", "username",
                "http.parameter.password.name", "password",
                "http.parameter.logout.name", "logout",
                "http.parameter.anonymous.name", "anonymous",
                "excludes", "/public/*,*.css",
                "fallback.location", "/app/public/login.html",
                "ralroto.log.path", log.toString(),
                "ralroto.log.level", "3"));

        // a provider without NTLM/SPNEGO answers an unknown client 403 with the fallback page
        assertAnswer(403, "window.location='/app/public/login.html'", get(app + "page"));
        assertAnswer(403, "/app/public/login.html", get(app + "page?username=alice&password=wrong"));
        assertAnswer(200, "user=null principal=null administrator=false", get(app + "public/login.html"));
        assertAnswer(200, "user=null", get(app + "theme/site.css"));

        String login = app + "page?username=alice&password=" + PASSWORD;
        assertAnswer(200, "user=alice principal=alice administrator=true editor=false", get(login));
        assertAnswer(200, "user=alice principal=alice administrator=true", get(app + "other"));
        assertAnswer(403, "403 Forbidden", get(app + "page?logout=1"));
        assertAnswer(403, "403 Forbidden", get(app + "other"));
        assertAnswer(200, "user=null principal=null administrator=false", get(app + "page?anonymous=1"));

        // ralroto.log.path and ralroto.log.level 4: the login is logged there with a timestamp
        String text = Files.readString(log);
        assertTrue(text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} HttpSecurityService: "
                + "[^\\n]*: alice successfully logged in.*"), text);
    }

    @Test
    void groupsFromReloadedPropertiesFile() throws Exception {
        Path props = Files.createDirectories(dir.resolve("WEB-INF")).resolve("ralroto.properties");
        Files.writeString(props, "groups.allowed = editor\n");
        String app = start(Map.of(
                "provider.classname", Users.class.getName(),
                "http.parameter.username.name", "username",
                "http.parameter.password.name", "password",
                "properties.path", "WEB-INF/ralroto.properties",
                "ralroto.flags.capabilities.accept.ntlmssp", "true"));
        // a provider that takes NTLM tokens challenges an unknown client, refused groups are 403
        HttpResponse<String> rsp = get(app + "page");
        assertEquals(401, rsp.statusCode());
        assertEquals("NTLM", rsp.headers().firstValue("WWW-Authenticate").get());
        String login = app + "page?username=alice&password=" + PASSWORD;
        assertAnswer(403, "", get(login));

        reload(props, "groups.allowed = editor, administrator\n");
        assertAnswer(200, "user=alice", get(login));

        reload(props, "groups.allowed = administrator\ngroups.denied = administrator\n");
        assertAnswer(403, "", get(login));
    }

    @Test
    void ntlmServiceAccountMeetsLicenceCheck() throws Exception {
        // the README's deployment: the ralroto.* parameters reach the provider without their
        // prefix, and init hands its service.acctname to License.check, which refuses (every real
        // provider has one: WordPressSecurityProvider's database account too)
        Exception e = assertThrows(Exception.class, () -> start(Map.of(
                "provider.classname", "ralroto.ntlm.NtlmSecurityProvider",
                "ralroto.bindstr", Samba.DC,
                "ralroto.service.acctname", Samba.SERVICE_ACCOUNT,
                "ralroto.service.password", Samba.SERVICE_PASSWORD)));
        Throwable t = e;
        while (t.getCause() != null) t = t.getCause();
        assertEquals("A licence is required to authenticate " + Samba.SERVICE_ACCOUNT + ": " + License.info(), t.getMessage());
    }

    @Test
    void spnAndChannelBindingsFromTheServiceCertificate() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        ctx.addFilter(HttpSecurityService.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(Map.of(
                "provider.classname", Tokens.class.getName(),
                "ralroto.flags.capabilities.accept.ntlmssp", "true",
                "bindings.targetSpns.policy", "2",
                "bindings.cert.hash.policy", "2",
                "ralroto.log.level", "4")); // a refused context is logged, not removed twice
        ctx.addServlet(Who.class, "/*");
        try (TlsServer tls = new TlsServer(dir, "CN=web.example.test", "dns:web.example.test,ip:127.0.0.1", ctx)) {
            server = tls.server;
            // the SPNs and the hash are learnt from the certificate HttpX509 reads from the request URL
            String spn = "HTTP/web.example.test:" + tls.connector.getLocalPort() + " ";
            String hash = HexFormat.of().formatHex(X509.generateChannelBindingsHash((X509Certificate) tls.keyStore.getCertificate("web")));
            assertEquals(200, token(tls, spn + hash));
            assertEquals(401, token(tls, "HTTP/other.example.test " + hash));
            assertEquals(401, token(tls, spn + "00112233445566778899aabbccddeeff"));
            // with ralroto's https handler installed (-Djava.protocol.handler.pkgs=ralroto) the
            // URL opens its connection: the certificate is read, with the same host name check
            URL url = new URL(null, tls.url("/app/"), new ralroto.https.Handler());
            assertEquals(tls.keyStore.getCertificate("web"), HttpX509.getServiceCertificate(null, null, url));
            URL other = new URL(null, tls.url("/app/").replace("127.0.0.1", "localhost"), new ralroto.https.Handler());
            assertEquals(SSLHandshakeException.class, assertThrows(SecurityProviderException.class,
                    () -> HttpX509.getServiceCertificate(null, null, other)).getCause().getClass());
        }
    }

    static int token(TlsServer tls, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(tls.url("/app/page")).openConnection();
        conn.setRequestProperty("Authorization", "NTLM " + java.util.Base64.getEncoder().encodeToString(token.getBytes()));
        return conn.getResponseCode();
    }

    /** Rewrites the properties.path file as a later version and lets the filter look at it again. */
    void reload(Path props, String text) throws Exception {
        long before = Files.getLastModifiedTime(props).toMillis();
        Files.writeString(props, text);
        props.toFile().setLastModified(before + 2000);
        ((HttpSecurityService) filter.getFilter()).lastStat = 0; // the filter looks at most every 5 s
    }
}
