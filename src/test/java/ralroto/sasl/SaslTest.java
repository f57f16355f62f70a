package ralroto.sasl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

import org.junit.jupiter.api.Test;

import ralroto.security.JCAProvider;
import ralroto.security.SecurityProviderException;
import ralroto.testbed.Samba;

/** SASL NTLM through JCAProvider's factories: a client and a server exchange validated by the DC. */
class SaslTest {

    static SaslException exchange(String password) throws Exception {
        // first, ahead of the JDK's own NTLM mechanism
        Security.removeProvider("Ralroto");
        Security.insertProviderAt(new JCAProvider(), 1);
        Samba.start();
        Map<String, Object> c = new HashMap<>();
        c.put("ralroto.service.acctname", Samba.USER + "@" + Samba.DNS_DOMAIN);
        c.put("ralroto.service.password", password);
        javax.security.sasl.SaslClient client = Sasl.createSaslClient(new String[] { "NTLM" }, null, "ldap", Samba.DC, c, null);
        assertTrue(client instanceof SaslClient);
        Map<String, Object> s = new HashMap<>();
        s.put("ralroto.bindstr", Samba.DC);
        s.put("ralroto.dns.records.path", Samba.DNS_RECORDS);
        s.put("ralroto.service.acctname", Samba.SERVICE_ACCOUNT);
        s.put("ralroto.service.password", Samba.SERVICE_PASSWORD);
        javax.security.sasl.SaslServer server = Sasl.createSaslServer("NTLM", "ldap", Samba.DC, s, null);
        assertTrue(server instanceof SaslServer);

        byte[] t1 = client.evaluateChallenge(new byte[0]);
        byte[] t2 = server.evaluateResponse(t1);
        byte[] t3 = client.evaluateChallenge(t2);
        assertTrue(client.isComplete());
        assertEquals("auth-conf", client.getNegotiatedProperty(Sasl.QOP));
        return assertThrows(SaslException.class, () -> server.evaluateResponse(t3));
    }

    @Test
    void ntlmExchangeIsValidatedByTheDc() throws Exception {
        SaslException e = exchange(Samba.PASSWORD);
        assertEquals(0, ((SecurityProviderException) e.getCause()).getCode());
        assertTrue(e.getMessage().contains("licence"), e.getMessage());
        assertEquals(2, ((SecurityProviderException) exchange("Wrong.Pw-1").getCause()).getCode());

        assertEquals("GSS-SPNEGO", Sasl.createSaslClient(new String[] { "GSS-SPNEGO/RALROTO" }, null, "ldap", Samba.DC,
                new HashMap<>(), null).getMechanismName());
    }
}
