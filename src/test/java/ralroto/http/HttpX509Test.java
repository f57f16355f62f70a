package ralroto.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralroto.security.Properties;

/** The certificate a Jetty TLS connector presents, read for the channel bindings and SPNs. */
class HttpX509Test {

    @TempDir
    Path dir;

    @Test
    void readsTheServiceCertificateOfAnHttpsUrl() throws Exception {
        try (TlsServer tls = new TlsServer(dir, "CN=web.example.test", "dns:web.example.test,ip:127.0.0.1", null)) {
            X509Certificate expected = (X509Certificate) tls.keyStore.getCertificate("web");
            URL url = new URL(tls.url("/app/"));
            X509Certificate cert = HttpX509.getServiceCertificate(new HashMap(), new Properties(), url);
            assertEquals(expected, cert);
        }
    }
}
