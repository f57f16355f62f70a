package ralroto.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import ralroto.License;

/**
 * A Java Cryptography Architecture (JCA) Provider that registers the Ralroto
 * SaslClientFactory and SaslServerFactory for the GSS-SPNEGO and NTLM
 * mechanisms. It supplies no custom cryptographic algorithms.
 */
public class JCAProvider extends Provider {

    /**
     * Entries are added inside doPrivileged so registration holds under a security manager. Server
     * side registers NTLM only, while the client also accepts GSS-SPNEGO and its /RALROTO alias.
     */
    public JCAProvider() {
        super("Ralroto", License.RALROTO_VERSION_MINOR_DOUBLE,
                "Ralroto JCA Provider for SaslClientFactory and SaslServerFactory supporting NTLMSSP");
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                put("SaslClientFactory.GSS-SPNEGO/RALROTO", "ralroto.sasl.SaslClientFactory");
                put("SaslClientFactory.GSS-SPNEGO", "ralroto.sasl.SaslClientFactory");
                put("SaslClientFactory.NTLM", "ralroto.sasl.SaslClientFactory");
                put("SaslServerFactory.NTLM", "ralroto.sasl.SaslServerFactory");
                return null;
            }
        });
    }

}
