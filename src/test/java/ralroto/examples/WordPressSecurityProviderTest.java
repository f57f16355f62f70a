package ralroto.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.MariaDb;

/** WordPressSecurityProvider against the WordPress tables in MariaDB. */
class WordPressSecurityProviderTest {

    @BeforeAll
    static void database() throws Exception {
        MariaDb.start();
    }

    static PasswordCredential cred(String name, String password) throws SecurityProviderException {
        return new PasswordCredential(name, password.toCharArray());
    }

    static int code(Executable e) {
        return assertThrows(SecurityProviderException.class, e).getCode();
    }

    @Test
    void authenticatesWithEachCanonicalFormAndReadsRoles() throws Exception {
        WordPressSecurityProvider wp = new WordPressSecurityProvider(MariaDb.wordpress("wp_"));
        try {
            // form 1 (a DN) is refused only after the password matched
            String[] identities = { "ALICE@Example.Test", null, "ALICE", "EXAMPLE\\ALICE", "ALICE@example.test" };
            for (int form = 0; form < identities.length; form++) {
                wp.setProperty("account.canonicalForm", "" + form);
                if (identities[form] == null) {
                    assertEquals(0, code(() -> wp.authenticate(cred("ALICE@Example.Test", MariaDb.ALICE_PASSWORD))));
                    continue;
                }
                wp.authenticate(cred("ALICE@Example.Test", MariaDb.ALICE_PASSWORD));
                assertEquals(identities[form], wp.getIdentity());
            }
            Account acct = wp.getAccount(null, null);
            assertEquals("alice", acct.getProperty("user_login"));
            assertEquals("alice@example.test", acct.getProperty("user_email"));
            assertFalse(acct.containsKey("user_pass"));
            assertTrue(acct.isMemberOf("administrator"));
            assertFalse(acct.isMemberOf("editor"));
            // only the columns and usermeta named are loaded
            Account some = wp.getAccount("EXAMPLE\\alice", new String[] { "display_name", "nickname" });
            assertEquals(Set.of("user_login", "display_name", "nickname"), some.keySet());
            assertEquals("Alice Admin", some.get("display_name"));
        } finally {
            wp.dispose();
        }
    }

    @Test
    void refusesWrongPasswordUnknownUserAndForeignDomain() throws Exception {
        WordPressSecurityProvider wp = new WordPressSecurityProvider(MariaDb.wordpress("wp_"));
        try {
            assertEquals(2, code(() -> wp.authenticate(cred("alice", "Wp.Secret-2"))));
            // the account whose password failed is not kept as the authenticated one
            assertEquals(0, code(() -> wp.getAccount(null, null)));
            assertEquals(1, code(() -> wp.authenticate(cred("bob", MariaDb.BOB_PASSWORD))));
            assertEquals(1, code(() -> wp.authenticate(cred("alice@other.test", MariaDb.ALICE_PASSWORD))));
        } finally {
            wp.dispose();
        }
    }

    @Test
    void exportedStateRestoresIdentityAndAccount() throws Exception {
        WordPressSecurityProvider wp = new WordPressSecurityProvider(MariaDb.wordpress("wp_"));
        wp.authenticate(cred("alice", MariaDb.ALICE_PASSWORD));
        byte[] state = (byte[]) wp.exportState();
        wp.dispose();
        String text = new String(state, StandardCharsets.ISO_8859_1);
        assertFalse(text.contains(MariaDb.PASSWORD) || text.contains("$P$"), "no password or hash in the state");

        WordPressSecurityProvider other = new WordPressSecurityProvider(MariaDb.wordpress("wp_"));
        try {
            other.importState(state);
            assertEquals("alice", other.getIdentity());
            Account acct = other.getAccount(null, null);
            assertTrue(acct instanceof WordPressAccount && acct.isMemberOf("administrator"));
            assertEquals("Alice Admin", acct.get("display_name"));
            // the imported provider still reaches the database with its own password
            assertEquals("alice@example.test", other.getAccount(null, new String[] { "user_email" }).get("user_email"));
        } finally {
            other.dispose();
        }
    }
}
