package ralroto.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.Slapd;

/** LdapSecurityProvider (RFC disposition) against OpenLDAP slapd. */
class LdapRfcTest {

    static SecurityProviderException refusal(Executable e) {
        return assertThrows(SecurityProviderException.class, e);
    }

    static PasswordCredential cred(String name, String password) throws SecurityProviderException {
        return new PasswordCredential(name, password.toCharArray());
    }

    @Test
    void authenticateBindsThenLicenceRefusesTheAccount() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            // the bind as alice and her lookup succeed; the licence check comes last
            SecurityProviderException e = refusal(() -> p.authenticate(cred(Slapd.ALICE, Slapd.ALICE_PASSWORD)));
            assertEquals(0, e.getCode());
            assertTrue(e.getMessage().contains(Slapd.ALICE), e.getMessage());
            assertEquals(2, refusal(() -> p.authenticate(cred(Slapd.ALICE, "Alice.Pw-9"))).getCode());
            assertEquals(1, refusal(() -> p.authenticate(cred("nobody", Slapd.ALICE_PASSWORD))).getCode());
            assertEquals(0, refusal(() -> p.getAccount("alice", null)).getCode());
            assertEquals(1, refusal(() -> p.getAccount("nobody", null)).getCode());
            // a server that can't be reached: the failure keeps its cause
            Map<String, Object> gone = Slapd.rfc();
            gone.put("bindstr", "ldap://127.0.0.1:1/" + Slapd.BASE);
            assertNotNull(refusal(() -> new LdapSecurityProvider(gone).authenticate(cred(Slapd.ALICE, Slapd.ALICE_PASSWORD))).getCause());
        } finally {
            p.dispose();
        }
    }

    @Test
    void searchAndGetEntryConvertValues() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            List<String> uids = new ArrayList<>();
            for (Iterator<?> it = p.search(new String[] { "uid", "uidNumber" }, "(objectClass=posixAccount)").iterator();
                    it.hasNext();) {
                Map<?, ?> e = (Map<?, ?>) it.next();
                uids.add(e.get("uid") + "=" + e.get("uidNumber"));
            }
            uids.sort(null);
            assertEquals(List.of("alice=1001", "bob=1002"), uids);

            Map<?, ?> alice = p.getEntry(Slapd.ALICE, new String[] { "cn", "objectClass", "createTimestamp" });
            assertEquals(Slapd.ALICE, alice.get("distinguishedName"));
            assertEquals("alice", alice.get("cn"));
            assertTrue(((List<?>) alice.get("objectClass")).contains("posixAccount"));
            long created = (Long) alice.get("createTimestamp");
            assertTrue(Math.abs(System.currentTimeMillis() - created) < 86400000L, "" + created);
            // a single RDN is taken relative to the base
            assertEquals("ou=people," + Slapd.BASE, p.getEntry("ou=people", null).get("distinguishedName"));
            assertEquals(5, refusal(() -> p.getLdapEntry("nobody", "(uid=nobody)", null, false)).getCode());
        } finally {
            p.dispose();
        }
    }

    @Test
    void posixGroupMembership() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            assertTrue(new LdapAccount(p, Slapd.ALICE).isMemberOf(Slapd.STAFF));
            assertFalse(new LdapAccount(p, Slapd.BOB).isMemberOf(Slapd.STAFF));
            assertFalse(new LdapAccount(p, Slapd.ALICE).isMemberOf("cn=none,ou=groups," + Slapd.BASE));
        } finally {
            p.dispose();
        }
    }

    @Test
    void setAndChangePassword() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            LdapAccount bob = new LdapAccount(p, Slapd.BOB);
            bob.setPassword("Bob.New-3".toCharArray());
            assertEquals(0, refusal(() -> p.authenticate(cred(Slapd.BOB, "Bob.New-3"))).getCode());
            assertEquals(2, refusal(() -> p.authenticate(cred(Slapd.BOB, Slapd.BOB_PASSWORD))).getCode());
            String stored = new String(Base64.getDecoder().decode((String) bob.getProperty("userPassword")), "UTF-8");
            assertTrue(stored.startsWith("{SSHA}"), stored);
            // changePassword checks the current password by a bind; the licence then refuses
            assertEquals(2, refusal(() -> bob.changePassword("Bob.Bad-0".toCharArray(), "Bob.New-4".toCharArray())).getCode());
            assertEquals(0, refusal(() -> bob.changePassword("Bob.New-3".toCharArray(), "Bob.New-4".toCharArray())).getCode());
        } finally {
            p.dispose();
        }
    }

    @Test
    void entryCreateUpdateDelete() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            String dn = "uid=carol,ou=people," + Slapd.BASE;
            LdapAccount carol = new LdapAccount(p, dn);
            carol.setProperty("objectClass", List.of("inetOrgPerson", "posixAccount"));
            for (String[] kv : new String[][] { { "uid", "carol" }, { "cn", "carol" }, { "sn", "C" },
                    { "uidNumber", "1003" }, { "gidNumber", "2000" }, { "homeDirectory", "/home/carol" } })
                carol.setProperty(kv[0], kv[1]);
            carol.create();
            carol.setProperty("mail", "carol@example.test");
            carol.update();
            assertEquals("carol@example.test", p.getEntry(dn, null).get("mail"));
            carol.delete();
            assertEquals(32, refusal(() -> p.getEntry(dn, null)).getCode());
        } finally {
            p.dispose();
        }
    }

    @Test
    void exportedStateCarriesAccountButNoPassword() throws Exception {
        LdapSecurityProvider p = new LdapSecurityProvider(Slapd.rfc());
        try {
            LdapAccount alice = new LdapAccount(p, Slapd.ALICE);
            assertEquals("1001", alice.getProperty("uidNumber"));
            p.account = alice;
            LdapSecurityProvider q = new LdapSecurityProvider(new java.util.HashMap<>());
            q.importState(p.exportState());
            assertEquals(Slapd.ALICE, q.account.getProperty("distinguishedName"));
            assertEquals("1001", q.account.get("uidNumber"));
            assertEquals(p.getProperty("bindstr"), q.getProperty("bindstr"));
            assertNull(q.getProperty("service.password", null));
            assertEquals(0, refusal(() -> q.importState(new byte[0])).getCode());
        } finally {
            p.dispose();
        }
    }
}
