package ralroto.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.Samba;
import ralroto.util.LogStream;
import ralroto.util.SID;

/** LdapSecurityProvider (ADS disposition, simple and GSS-SPNEGO binds) against the Samba AD DC. */
class LdapAdsTest {

    static final String ADMIN = "CN=Administrator,CN=Users," + Samba.BASE;
    static final String ALICE = "CN=alice,CN=Users," + Samba.BASE;

    @BeforeAll
    static void dc() {
        Samba.start();
    }

    static Map<String, Object> ads() {
        Map<String, Object> p = new HashMap<>();
        // example.test is found by SRV, dc1.example.test by A, both from the records file
        p.put("bindstr", "ldap://example.test/DefaultNamingContext");
        p.put("dns.records.path", Samba.DNS_RECORDS);
        p.put("java.naming.security.authentication", "simple");
        p.put("service.acctname", ADMIN);
        p.put("service.password", Samba.ADMIN_PASSWORD);
        return p;
    }

    @Test
    void authenticateEntryAndGroupThroughDnsRecords() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(ads());
        try {
            SecurityProviderException e = assertThrows(SecurityProviderException.class,
                    () -> p.authenticate(new PasswordCredential(ALICE, Samba.PASSWORD.toCharArray())));
            assertEquals(0, e.getCode());
            assertTrue(e.getMessage().contains(ALICE), e.getMessage());
            assertEquals(2, assertThrows(SecurityProviderException.class,
                    () -> p.authenticate(new PasswordCredential(ALICE, "Wrong.Pw-1".toCharArray()))).getCode());
            assertEquals(Samba.BASE, p.getProperty("ldap.base"));
            assertEquals(Samba.DC, p.getProperty("authority.dns.name"));

            Map<?, ?> alice = p.getEntry(ALICE, new String[] { "objectSid", "whenCreated", "sAMAccountName" });
            assertTrue(alice.get("objectSid").toString().startsWith("S-1-5-21-"), "" + alice.get("objectSid"));
            assertTrue(alice.get("objectSid") instanceof SID);
            long created = (Long) alice.get("whenCreated");
            assertTrue(created > 1500000000000L && created <= System.currentTimeMillis(), "" + created);

            LdapAccount acct = new LdapAccount(p, ALICE);
            assertTrue(acct.isMemberOf(Samba.GROUP));
            assertFalse(acct.isMemberOf("Domain Admins"));
            assertFalse(acct.isMemberOf("No Such Group"));
        } finally {
            p.dispose();
        }
    }

    /** GSS-SPNEGO/RALROTO as the service account: the ADS default bind, through SaslClient. */
    static Map<String, Object> spnego() {
        Map<String, Object> p = ads();
        p.remove("java.naming.security.authentication");
        p.put("service.acctname", Samba.SERVICE_ACCOUNT);
        p.put("service.password", Samba.SERVICE_PASSWORD);
        return p;
    }

    @Test
    void spnegoBindsWithSaslSecurityWithoutOrOverStartTls() throws Exception {
        trustSamba();
        // flags.confidentiality: absent = SASL signing and sealing, false = neither, true = START_TLS
        for (String conf : new String[] { null, "false", "true" }) {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            LogStream.setInstance(new PrintStream(log, true));
            LogStream.setLevel(4);
            Map<String, Object> props = spnego();
            if (conf != null) props.put("flags.confidentiality", conf);
            LdapSecurityProvider p = new LdapSecurityProvider(props);
            try {
                Map<?, ?> alice = (Map<?, ?>) p.search(new String[] { "objectSid" }, "(sAMAccountName=alice)").iterator().next();
                assertTrue(alice.get("objectSid") instanceof SID);
            } finally {
                p.dispose();
                LogStream.setInstance(null);
                LogStream.setLevel(1);
            }
            String text = log.toString();
            assertTrue(text.contains("SaslClient: javax.security.sasl.qop = " + (conf == null ? "auth-conf\n" : "auth\n")), text);
            assertEquals(conf == null, text.contains("SaslClient:   wrap:"));
            assertEquals("true".equals(conf), text.contains("Negotiating START_TLS"));
        }
    }

    /** Trust Samba's self-signed certificate (its CN is the DC's name found by SRV) JVM-wide. */
    static void trustSamba() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (java.io.InputStream in = Files.newInputStream(Samba.start().toPath().resolve("private/tls/cert.pem"))) {
            ks.setCertificateEntry("dc", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.SSLContext.setDefault(ssl);
    }

    @Test
    void setPasswordOverLdapsOnANewUser() throws Exception {
        trustSamba();
        Map<String, Object> props = ads();
        props.put("bindstr", "ldaps://example.test/DefaultNamingContext");
        LdapSecurityProvider p = new LdapSecurityProvider(props);
        String dn = "CN=ldaptest,CN=Users," + Samba.BASE;
        LdapAccount u = new LdapAccount(p, dn);
        try {
            u.setProperty("objectClass", java.util.List.of("top", "person", "organizationalPerson", "user"));
            u.setProperty("sAMAccountName", "ldaptest");
            u.create();
            u.setPassword("Ldap.Test-1".toCharArray());
            u.setProperty("userAccountControl", "512");
            u.update();
            assertEquals(0, assertThrows(SecurityProviderException.class,
                    () -> p.authenticate(new PasswordCredential(dn, "Ldap.Test-1".toCharArray()))).getCode());
            assertEquals(2, assertThrows(SecurityProviderException.class,
                    () -> u.changePassword("Wrong.Pw-1".toCharArray(), "Ldap.Test-2".toCharArray())).getCode());
        } finally {
            u.delete();
            p.dispose();
        }
    }

    @Test
    void ldapSearchPrintsDecodedEntry() throws Exception {
        Path props = Files.createTempFile("ldapsearch", ".properties");
        Files.writeString(props, "dns.records.path=" + Samba.DNS_RECORDS + "\n");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LdapSearch.main(new String[] { "-f", props.toString(), "-d", "ADS", "-u", Samba.SERVICE_ACCOUNT,
                    "-p", Samba.SERVICE_PASSWORD,
                    "ldap://example.test/DefaultNamingContext?objectSid,whenCreated?sub?(sAMAccountName=alice)" });
        } finally {
            System.setOut(out);
            Files.delete(props);
        }
        String text = buf.toString();
        assertTrue(text.startsWith(ALICE + ":"), text);
        assertTrue(text.matches("(?s).*\n  objectSid: S-1-5-21-[0-9-]+\n.*"), text);
        assertTrue(text.matches("(?s).*\n  whenCreated: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"), text);
    }
}
