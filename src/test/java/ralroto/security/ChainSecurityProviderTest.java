package ralroto.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ralroto.testbed.MariaDb;

/** A chain of two WordPress providers: link A reads the wp_ tables, link B the w2_ tables. */
class ChainSecurityProviderTest {

    @BeforeAll
    static void database() throws Exception {
        MariaDb.start();
    }

    static ChainSecurityProvider chain() {
        Map<String, Object> p = new HashMap<>();
        p.put("chain.names", "A,B");
        for (String link : new String[] { "A", "B" }) {
            Map<String, Object> wp = MariaDb.wordpress(link.equals("A") ? "wp_" : "w2_");
            wp.put("provider.classname", "ralroto.examples.WordPressSecurityProvider");
            for (Map.Entry<String, Object> e : wp.entrySet()) p.put("chain." + link + "." + e.getKey(), e.getValue());
        }
        return new ChainSecurityProvider(p);
    }

    @Test
    void secondLinkAcceptsWhatTheFirstRefusesAndStateKeepsIt() throws Exception {
        ChainSecurityProvider chain = chain();
        chain.authenticate(new PasswordCredential("bob", MariaDb.BOB_PASSWORD.toCharArray()));
        assertEquals("bob", chain.getIdentity());
        Object state = chain.exportState();
        chain.dispose();

        ChainSecurityProvider other = chain();
        try {
            other.importState(state);
            assertEquals("B", other.getSecurityProvider().get("chain.name"));
            assertEquals("bob", other.getIdentity());
            assertTrue(other.getAccount(null, null).isMemberOf("editor"));
        } finally {
            other.dispose();
        }
    }

    @Test
    void whenEveryLinkRefusesTheLastFailureIsThrown() throws Exception {
        ChainSecurityProvider chain = chain();
        // A has no bob (code 1), B has him with another password (code 2)
        SecurityProviderException e = assertThrows(SecurityProviderException.class,
            () -> chain.authenticate(new PasswordCredential("bob", "Wp.Bob-3".toCharArray())));
        assertEquals(2, e.getCode());
        // no link takes NTLM tokens: a refusal, not a NullPointerException
        assertThrows(SecurityProviderException.class, () -> chain.acceptSecContext(new byte[0], 0, 0));
        chain.dispose();
    }
}
