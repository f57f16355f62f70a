package ralroto.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;

/**
 * Creates a Ralroto SaslClient for the first mechanism it supports, as
 * registered by JCAProvider.
 */
public class SaslClientFactory implements javax.security.sasl.SaslClientFactory {

    static final String[] MECHANISMS = { "GSS-SPNEGO/RALROTO", "GSS-SPNEGO", "NTLM" };

    public javax.security.sasl.SaslClient createSaslClient(String[] mechanisms,
                        String authorizationId,
                        String protocol,
                        String serverName,
                        Map props,
                        CallbackHandler cbh) throws SaslException {
        for (int mi = 0; mi < mechanisms.length; mi++) {
            for (int si = 0; si < MECHANISMS.length; si++) {
                if (MECHANISMS[si].equals(mechanisms[mi])) {
                    return new SaslClient(mechanisms[mi], authorizationId, protocol, serverName, props, cbh);
                }
            }
        }
        return null;
    }

    public String[] getMechanismNames(Map props) {
        return MECHANISMS;
    }
}
