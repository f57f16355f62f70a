package ralroto.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ralroto.io.ByteBuffer;
import ralroto.ldap.LdapSecurityProvider;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.Samba;

/** NtlmSecurityProvider: MS-NLMP 4.2 response vectors; acceptor, initiator and NETLOGON against Samba. */
class NtlmSecurityProviderTest {

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /** MS-NLMP 4.2.1 inputs: User, Domain, Password, server challenge 0123456789abcdef, client challenge aa..aa, time 0. */
    @Test
    void responsesMatchMsNlmpTestVectors() {
        byte[] server = hex("0123456789abcdef"), client = hex("aaaaaaaaaaaaaaaa");
        // 4.2.2 NTLMv1
        assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), NtlmSecurityProvider.nTOWFv1("Password"));
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
                NtlmSecurityProvider.getNTLMResponse("Password", server));
        // 4.2.3 NTLMv1 with extended session security
        assertArrayEquals(hex("7537f803ae367128ca458204bde7caf81e97ed2683267232"),
                NtlmSecurityProvider.getNTLM2Response(NtlmSecurityProvider.nTOWFv1("Password"), server, client));
        // 4.2.4 NTLMv2; AV pairs NetBIOS domain "Domain", NetBIOS server "Server"
        byte[] key = NtlmSecurityProvider.nTOWFv2("Domain", "User", "Password");
        assertArrayEquals(hex("0c868a403bfd7a93a3001ef22ef02e3f"), key);
        byte[] targetInfo = hex("02000c0044006f006d00610069006e00 01000c00530065007200760065007200 00000000");
        byte[] nt = NtlmSecurityProvider.getNTLMv2Response(key, server, client, 0L, targetInfo);
        assertArrayEquals(hex("68cd0ab851e51c96aabc927bebef6a1c"), java.util.Arrays.copyOf(nt, 16));

        // NtlmResponse recomputes the client's NTLMv2 response from the password and gives the
        // session base key of 4.2.4; a wrong password does not match.
        NtlmResponse sent = new NtlmResponse("Domain", "User", server, null, new byte[24], nt,
                NtlmConstants.NTLMSSP_NEGOTIATE_SIGN);
        NtlmResponse mine = new NtlmResponse(sent, "Domain", "User", "Password".toCharArray(), null);
        assertEquals(sent, mine);
        assertArrayEquals(hex("8de40ccadbc14a82f15cb0ad0de95ca3"), sent.sessionKey);
        assertNotEquals(sent, new NtlmResponse(sent, "Domain", "User", "Passw0rd".toCharArray(), null));
    }

    @Test
    void validateRefusesBadNames() {
        String ok = "alice@example.test", spn = "HTTP/www.example.test";
        assertSame(ok, NtlmSecurityProvider.validate(ok, 2));
        assertSame(spn, NtlmSecurityProvider.validate(spn, 31));
        assertEquals("EXAMPLEXX", NtlmSecurityProvider.validate("EXAMPLE\\@", 10));
        assertEquals("aXb", NtlmSecurityProvider.validate("a\nb", 2));
        assertEquals("HTTP/X", NtlmSecurityProvider.validate("HTTP/$", 31));
    }

    static Map<String, Object> acceptor() {
        Samba.start();
        Map<String, Object> p = new HashMap<>();
        p.put("bindstr", Samba.DC);
        p.put("dns.records.path", Samba.DNS_RECORDS);
        p.put("service.acctname", Samba.SERVICE_ACCOUNT);
        p.put("service.password", Samba.SERVICE_PASSWORD);
        p.put("account.canonicalForm", "3");
        return p;
    }

    static NtlmSecurityProvider initiator(String acctname, String password) {
        Map<String, Object> p = new HashMap<>();
        p.put("service.acctname", acctname);
        p.put("service.password", password);
        p.put("targetSpn", "HTTP/www.example.test");
        p.put("channelBindings", hex("00112233445566778899aabbccddeeff"));
        p.put("flags.confidentiality", "true");
        return new NtlmSecurityProvider(p);
    }

    /** Type 1, 2, 3 between initiator and acceptor; returns the acceptor's failure on the Type 3. */
    static SecurityProviderException exchange(NtlmSecurityProvider acc, NtlmSecurityProvider ini) throws Exception {
        byte[] t1 = ini.initSecContext(new byte[0], 0, 0);
        byte[] t2 = acc.acceptSecContext(t1, 0, t1.length);
        byte[] t3 = ini.initSecContext(t2, 0, t2.length);
        assertTrue(ini.isComplete());
        return assertThrows(SecurityProviderException.class, () -> acc.acceptSecContext(t3, 0, t3.length));
    }

    @Test
    void initiatorAndAcceptorThroughTheDc() throws Exception {
        String alice = Samba.DOMAIN + "\\" + Samba.USER;
        // right password: the DC accepts, then the licence refuses
        NtlmSecurityProvider acc = new NtlmSecurityProvider(acceptor());
        NtlmSecurityProvider ini = initiator(Samba.USER + "@" + Samba.DNS_DOMAIN, Samba.PASSWORD);
        SecurityProviderException e = exchange(acc, ini);
        assertEquals(0, e.getCode());
        assertTrue(e.getMessage().contains("licence") && e.getMessage().contains(alice), e.getMessage());
        assertTrue(!acc.isComplete() && acc.getIdentity() == null);
        // the AV pairs the initiator added, as HttpSecurityService reads them
        assertEquals("HTTP/www.example.test", acc.getProperty("targetSpn"));
        assertArrayEquals(hex("00112233445566778899aabbccddeeff"), (byte[]) acc.getProperty("channelBindings"));

        // the acceptor's key exchange, given the session base key the DC would return, agrees
        // with the initiator's: wrap/unwrap both ways with signing and sealing
        NtlmsspAuthenticateMessage t3 = acc.authenticateMessage;
        NtlmResponse sent = new NtlmResponse(t3.domainName, t3.userName, acc.serverChallenge, null,
                t3.lmChallengeResponse, t3.ntChallengeResponse, t3.negotiateFlags);
        new NtlmResponse(sent, t3.domainName, t3.userName, Samba.PASSWORD.toCharArray(), null);
        acc.setSessionKey(sent.sessionKey, t3.encryptedRandomSessionKey, t3.negotiateFlags, false);
        for (int round = 0; round < 2; round++) {
            byte[] data = ("message " + round).getBytes();
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(data, 0, data.length);
            bb.setIndex(0);
            (round == 0 ? ini : acc).wrap(bb);
            byte[] wire = bb.toByteArray();
            assertEquals(data.length + 16, wire.length);
            assertTrue(!new String(wire).contains("message"));
            bb = new ByteBuffer(wire, 0, wire.length);
            (round == 0 ? acc : ini).unwrap(bb);
            assertArrayEquals(data, bb.toByteArray());
        }
        // a tampered message fails its signature
        ByteBuffer bb = new ByteBuffer();
        bb.encodeBytes(new byte[] { 1, 2, 3 }, 0, 3);
        bb.setIndex(0);
        ini.wrap(bb);
        byte[] wire = bb.toByteArray();
        wire[17] ^= 1;
        assertThrows(SecurityProviderException.class, () -> acc.unwrap(new ByteBuffer(wire, 0, wire.length)));

        // wrong password: refused by the DC
        e = exchange(new NtlmSecurityProvider(acceptor()), initiator(alice, "Wrong.Pw-1"));
        assertEquals(2, e.getCode(), e.getMessage());
    }

    @Test
    void ntlmV1SessionSecurityStripsTheSignature() throws Exception {
        int flags = NtlmConstants.NTLMSSP_NEGOTIATE_SIGN | NtlmConstants.NTLMSSP_NEGOTIATE_SEAL;
        NtlmSecurityProvider ini = new NtlmSecurityProvider(new HashMap<>()), acc = new NtlmSecurityProvider(new HashMap<>());
        ini.setSessionKey(hex("00112233445566778899aabbccddeeff"), null, flags, true);
        acc.setSessionKey(hex("00112233445566778899aabbccddeeff"), null, flags, false);
        ByteBuffer bb = new ByteBuffer();
        bb.encodeBytes("message".getBytes(), 0, 7);
        bb.setIndex(0);
        ini.wrap(bb);
        byte[] wire = bb.toByteArray();
        bb = new ByteBuffer(wire, 0, wire.length);
        acc.unwrap(bb);
        assertEquals("message", new String(bb.toByteArray()));
    }

    /** alice's password: accepted by the DC, then refused by the licence; a wrong one refused by the DC. */
    static void assertLogonVerdicts(NtlmSecurityProvider p) {
        SecurityProviderException e = assertThrows(SecurityProviderException.class,
                () -> p.authenticate(new PasswordCredential(Samba.USER + "@" + Samba.DNS_DOMAIN, Samba.PASSWORD.toCharArray())));
        assertEquals(0, e.getCode());
        assertTrue(e.getMessage().contains("licence"), e.getMessage());
        assertEquals(2, assertThrows(SecurityProviderException.class,
                () -> p.authenticate(new PasswordCredential(Samba.USER, "Wrong.Pw-1".toCharArray()))).getCode());
    }

    /** This JVM's open sockets. */
    static Set<Path> sockets() throws IOException {
        Set<Path> ret = new HashSet<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    Path target = Files.readSymbolicLink(fd);
                    if (target.toString().startsWith("socket:")) ret.add(target);
                } catch (IOException closed) {
                    // closed while listed
                }
            }
        }
        return ret;
    }

    @Test
    void authenticateThroughTheDc() throws Exception {
        Map<String, Object> props = acceptor();
        props.put("msrpc.tcp.idleTimeout", "60000"); // a NETLOGON connection of its own
        Set<Path> before = sockets();
        NtlmSecurityProvider p = new NtlmSecurityProvider(props);
        assertLogonVerdicts(p);
        // the secure channel's connection stays open; the plain one it replaced is closed
        Set<Path> opened = sockets();
        opened.removeAll(before);
        assertEquals(1, opened.size(), "" + opened);
        assertEquals(1, assertThrows(SecurityProviderException.class,
                () -> p.authenticate(new PasswordCredential("nobody", "Wrong.Pw-1".toCharArray()))).getCode());
        assertNull(p.getAccount(null, null));
    }

    @Test
    void domainsFromTheTrustsAndTheCacheValues() throws Exception {
        NtlmSecurityProvider p = new NtlmSecurityProvider(acceptor());
        Map<?, ?> d = p.getDomain(Samba.DOMAIN, null);
        assertEquals(Samba.DOMAIN, d.get("domain.netbios.name"));
        assertEquals(Samba.DNS_DOMAIN, d.get("domain.dns.name"));
        assertTrue(d.get("objectSid").toString().startsWith("S-1-5-21-"), "" + d.get("objectSid"));
        assertSame(d, p.getDomain(Samba.DNS_DOMAIN, null));
        assertEquals(4, assertThrows(SecurityProviderException.class, () -> p.getDomain("NOSUCH", null)).getCode());

        Map<String, Object> props = acceptor();
        props.put("domain.trust.cache.values", "OTHER:other.test:0x00000020");
        NtlmSecurityProvider q = new NtlmSecurityProvider(props);
        assertEquals("other.test", q.getDomain("OTHER", null).get("domain.dns.name"));
        assertEquals(Samba.DOMAIN, q.getDomain(Samba.DNS_DOMAIN, null).get("domain.netbios.name"));
    }

    @Test
    void isMemberOfResolvesTheGroupOverLdap() throws Exception {
        NtlmSecurityProvider p = new NtlmSecurityProvider(acceptor());
        // alice's token groups and SID as the DC has them; a logon would put them in the account
        Map<String, Object> admin = new HashMap<>(acceptor());
        admin.remove("account.canonicalForm");
        admin.put("bindstr", "ldap://" + Samba.DC + "/" + Samba.BASE);
        admin.put("java.naming.security.authentication", "simple");
        admin.put("service.acctname", "CN=Administrator,CN=Users," + Samba.BASE);
        admin.put("service.password", Samba.ADMIN_PASSWORD);
        LdapSecurityProvider ldap = new LdapSecurityProvider(admin);
        Map<?, ?> alice = ldap.getEntry("CN=alice,CN=Users," + Samba.BASE, new String[] { "tokenGroups", "objectSid" });
        ldap.dispose();
        NtlmAccount acct = new NtlmAccount(p);
        Map<Object, Object> groups = new HashMap<>();
        for (Object sid : (java.util.List<?>) alice.get("tokenGroups")) groups.put(sid, sid);
        acct.put("tokenGroups", groups);
        acct.put("objectSid", alice.get("objectSid"));

        assertTrue(acct.isMemberOf(Samba.GROUP));
        assertTrue(acct.isMemberOf(Samba.USER));
        assertFalse(acct.isMemberOf("Domain Admins"));
        assertFalse(acct.isMemberOf("No Such Group"));
        assertEquals(0, assertThrows(SecurityProviderException.class, () -> acct.isMemberOf(" ")).getCode());
    }
}
