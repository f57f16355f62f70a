package ralroto.ntlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ralroto.testbed.Samba;

/** NETLOGON over the SMB named pipe \PIPE\NETLOGON (msrpc.useNamedPipe) against Samba. */
class NamedPipeTest {

    @Test
    void trustsAndLogonOverThePipe() throws Exception {
        Map<String, Object> props = NtlmSecurityProviderTest.acceptor();
        props.put("msrpc.useNamedPipe", "true");
        NtlmSecurityProvider p = new NtlmSecurityProvider(props);
        // a fresh Netlogon asks the DC for the trusts over a pipe it closes again
        Map<?, ?> d = p.getDomain(Samba.DOMAIN, null);
        assertEquals(Samba.DNS_DOMAIN, d.get("domain.dns.name"));
        assertTrue(d.get("objectSid").toString().startsWith("S-1-5-21-"), "" + d.get("objectSid"));

        // the DC answers over the secure channel on the pipe
        NtlmSecurityProviderTest.assertLogonVerdicts(p);
        // the secure channel left open is a pipe handle
        assertEquals("DcerpcPipeHandle", p.getNetlogon().handle.getClass().getSimpleName());
    }
}
