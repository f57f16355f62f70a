package ralroto.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;

/**
 * Creates a Ralroto SaslServer for the NTLM mechanism, as registered by
 * JCAProvider.
 */
public class SaslServerFactory implements javax.security.sasl.SaslServerFactory {

    static final String[] MECHANISMS = { "NTLM" };

    public javax.security.sasl.SaslServer createSaslServer(String mechanism,
                        String protocol,
                        String serverName,
                        Map props,
                        CallbackHandler cbh) throws SaslException {
        if (!MECHANISMS[0].equals(mechanism)) return null;
        return new SaslServer(mechanism, protocol, serverName, props, cbh);
    }

    public String[] getMechanismNames(Map props) {
        return MECHANISMS;
    }
}
