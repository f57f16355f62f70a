/*
 * Adapts the JDK SASL server interface to a SecurityProvider that is loaded by reflection from
 * props, in the same way as the client side. Each client token goes to acceptSecContext, and
 * isComplete and getAuthorizationID read the provider's result. wrap and unwrap copy bytes into a
 * ByteBuffer for the provider to transform. getNegotiatedProperty reports a QOP only for a
 * completed exchange that has an identity. dispose leaves the provider in place, so the object
 * stays usable afterwards.
 */
package ralroto.sasl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.Hexdump;
import ralroto.util.LogStream;

/** SaslServer wrapper adapter
 *
 * Throws {@link javax.security.sasl.SaslException} when auth protocol fails
 */
public class SaslServer implements javax.security.sasl.SaslServer {

    /**
     * Shared by all instances; assigned in each constructor and read by wrap and unwrap.
     */
    static LogStream log = null;

    protected String mechanismName;
    protected SecurityProvider provider;

    /**
     * Unlike the client, the mechanism name is not checked and is stored as given; props must be
     * non-null and its keys must be Strings.
     */
    public SaslServer(  String mechanismName,
                        String protocol,
                        String serverName, 
                        Map props,
                        CallbackHandler cbh) throws SaslException {

        this.mechanismName = mechanismName;

        // Read without the ralroto. prefix; when absent the NTLM provider is used.
        String classname = (String) props.get("provider.classname");
        if (classname == null) {
            classname = "ralroto.ntlm.NtlmSecurityProvider";
        }

        // Only "ralroto."-prefixed keys are passed on, with the prefix removed.
        Map properties = new HashMap();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            if (name.startsWith("ralroto.")) {
                properties.put(name.substring(8), props.get(name));
            }
        }

        try {
            // The class needs a public single-Map constructor; any reflective or construction
            // failure is logged at level 1 or higher and rethrown as SaslException naming the
            // class.
            Class klass = Class.forName(classname);
            Constructor providerConstructor = klass.getConstructor(new Class[] { Map.class });
            this.provider = (SecurityProvider) (providerConstructor.newInstance(new Object[] { properties }));
        } catch (Exception ex) {
            // log may still be null on the first construction, so it is fetched before use.
            log = LogStream.getInstance();
            if (log.level >= 1) ex.printStackTrace(log);
            throw new SaslException("Failed to instantiate SecurityProvider: " + classname, ex);
        }

        log = LogStream.getInstance();
    }

    public String getMechanismName() {
        return mechanismName;
    }
    public byte [] evaluateResponse(byte[] response) throws SaslException {
        try {
            // response must be non-null; the provider returns the next token for the client.
            return provider.acceptSecContext(response, 0, response.length);
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }
    public boolean isComplete() {
        return provider.isComplete();
    }
    public String getAuthorizationID() {
        try {
            // A provider failure is reported as null, the same result as having no identity.
            return provider.getIdentity();
        } catch (SecurityProviderException spe) {
            return null;
        }
    }
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(incoming, offset, len);
            bb.setIndex(0);
            // The buffer is rewound to index 0 after copying len bytes from offset, so the
            // provider reads the message from its start.
            provider.unwrap(bb);
            byte[] ret = bb.toByteArray();
            if (log.level >= 4) {
                log.println("SaslServer: unwrap: "+ret.length);
                if (log.level >= 5) Hexdump.hexdump(log, ret, 0, (ret.length < 256 ? ret.length : 256) );
            }
            return ret;
        } catch (Exception e) {
            // Any exception, runtime ones included, becomes SaslException with the cause kept.
            if (log.level >= 1) e.printStackTrace(log);
            throw new SaslException("Ralroto SASL unwrap failure", e);
        }
    }
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(outgoing, offset, len);
            bb.setIndex(0);
            provider.wrap(bb);
            byte[] ret = bb.toByteArray();
            if (log.level >= 4) {
                log.println("SaslServer:   wrap: "+ret.length);
                if (log.level >= 5) Hexdump.hexdump(log, ret, 0, (ret.length < 256 ? ret.length : 256) );
            }
            return ret;
        } catch (Exception e) {
            if (log.level >= 1) e.printStackTrace(log);
            throw new SaslException("Ralroto SASL wrap failure", e);
        }
    }
    public Object getNegotiatedProperty(String propName) {
        Object ret = null;
        if (!isComplete()) {
            throw new IllegalStateException("SASL authentication is not complete");
        } else if (propName.equals(javax.security.sasl.Sasl.QOP)) {
            try {
                // Without an identity no QOP is reported and ret stays null; confidentiality is
                // tested before integrity, and a flag lookup failure also leaves null.
                if (provider.getIdentity() != null) {
                    if (provider.getFlag("confidentiality")) {
                        ret = "auth-conf";
                    } else if (provider.getFlag("integrity")) {
                        ret = "auth-int";
                    } else {
                        ret = "auth";
                    }
                }
            } catch (SecurityProviderException spe) {}
        } else if (provider.containsKey(propName)) {
            // Only names the provider holds are returned; there is no MAX_BUFFER default, so any
            // other name yields null.
            ret = provider.get(propName);
        }
        return ret;
    }
    public void dispose() throws SaslException {
        // provider is NOT disposed => wrap/unwrap still available
    }
}
