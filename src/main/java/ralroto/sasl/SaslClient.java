/*
 * Adapts the JDK SASL client interface to a SecurityProvider that is loaded by reflection. The
 * constructor checks the mechanism and picks the provider class from props. It then hands that
 * class the filtered properties through its Map constructor. evaluateChallenge passes each server
 * token to initSecContext. wrap and unwrap copy the caller's bytes into a ByteBuffer, which the
 * provider transforms. getNegotiatedProperty turns provider flags into a QOP string, but only once
 * the exchange is complete. The static log is set by each constructor, and wrap, unwrap and
 * getNegotiatedProperty read it afterwards.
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

/** SaslClient wrapper adapter
 * 
 * Throws {@link javax.security.sasl.SaslException} when auth protocol fails
 */
public class SaslClient implements javax.security.sasl.SaslClient {

    /**
     * Shared by all instances and assigned from LogStream.getInstance() on both the success and
     * failure paths of each constructor.
     */
    static LogStream log = null;

    protected String mechanismName;
    /**
     * Created once by the constructor and set to null by a successful dispose, after which any
     * method that reaches it throws NullPointerException.
     */
    protected SecurityProvider provider;

    /**
     * Any mechanism other than GSS-SPNEGO/RALROTO, GSS-SPNEGO or NTLM fails here. props must be
     * non-null.
     */
    public SaslClient(  String mechanismName,
                        String authorizationId, 
                        String protocol,
                        String serverName, 
                        Map props,
                        CallbackHandler cbh) throws SaslException {

        // The /RALROTO alias has its own factory entry but is reported as plain GSS-SPNEGO.
        if (mechanismName.equals("GSS-SPNEGO/RALROTO")) {
            this.mechanismName = "GSS-SPNEGO";
        } else if (mechanismName.equals("GSS-SPNEGO")
                || mechanismName.equals("NTLM")) {
            this.mechanismName = mechanismName;
        } else {
            throw new SaslException("Mechanism not supported: " + mechanismName);
        }

        // Read without the ralroto. prefix; when absent the NTLM provider is used.
        String classname = (String) props.get("provider.classname");
        if (classname == null) {
            classname = "ralroto.ntlm.NtlmSecurityProvider";
        }

        // Only keys starting with "ralroto." reach the provider, with the prefix stripped, e.g.
        // "ralroto.domain" becomes "domain". Keys must be Strings.
        Map properties = new HashMap();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            if (name.startsWith("ralroto.")) {
                properties.put(name.substring(8), props.get(name));
            }
        }

        try {
            // The class must load through Class.forName and expose a public constructor taking a
            // single Map; any failure here, including a failure inside that constructor, is caught
            // as Exception and rethrown as SaslException carrying the class name and cause.
            Class klass = Class.forName(classname);
            Constructor providerConstructor = klass.getConstructor(new Class[] { Map.class });
            this.provider = (SecurityProvider) (providerConstructor.newInstance(new Object[] { properties }));
        } catch (Exception ex) {
            // On the first construction log may still be null, so it is fetched before the failure
            // is logged.
            log = LogStream.getInstance();
            if (log.level >= 1) ex.printStackTrace(log);
            throw new SaslException("Failed to instantiate SecurityProvider: " + classname, ex);
        }

        log = LogStream.getInstance();
    }

    public String getMechanismName() {
        return mechanismName;
    }
    public boolean hasInitialResponse() {
        // Returning true makes a JDK SASL caller invoke evaluateChallenge with an empty array
        // before any server data, so the provider produces its opening token from zero input
        // bytes.
        return true;
    }
    public byte [] evaluateChallenge(byte[] challenge) throws SaslException {
        try {
            // challenge must be non-null; its whole length is passed, so an empty array asks the
            // provider for its first token.
            return provider.initSecContext(challenge, 0, challenge.length);
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }
    public boolean isComplete() {
        return provider.isComplete();
    }
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        try {
            ByteBuffer bb = new ByteBuffer();
            // Copies len bytes from offset into a fresh buffer and rewinds to index 0 so the
            // provider reads from the start; the returned array is taken from the buffer after the
            // provider has worked on it.
            bb.encodeBytes(incoming, offset, len);
            bb.setIndex(0);
            provider.unwrap(bb);
            byte[] ret = bb.toByteArray();
            if (log.level >= 4) {
                log.println("SaslClient: unwrap: "+ret.length);
                // At level 5 and above at most 256 bytes are dumped, for example a 1000-byte
                // result shows bytes 0 to 255 only.
                if (log.level >= 5) Hexdump.hexdump(log, ret, 0, (ret.length < 256 ? ret.length : 256) );
            }
            return ret;
        } catch (Exception e) {
            // Any exception, runtime ones included, is logged at level 1 or higher and turned into
            // SaslException with the cause kept.
            if (log.level >= 1) e.printStackTrace(log);
            throw new SaslException("Ralroto SASL unwrap failure", e);
        }
    }
    /**
     * Same steps as unwrap, but the provider's wrap transforms the buffer instead.
     */
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.encodeBytes(outgoing, offset, len);
            bb.setIndex(0);
            provider.wrap(bb);
            byte[] ret = bb.toByteArray();
            if (log.level >= 4) {
                log.println("SaslClient:   wrap: "+ret.length);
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
        // Throws before the provider reports completion, so no property can be read mid-exchange.
        if (!isComplete()) {
            throw new IllegalStateException("SASL authentication is not complete");
        } else if (propName.equals(javax.security.sasl.Sasl.QOP)) {
            try {
                // Confidentiality is tested first, so a provider with both flags reports
                // auth-conf; if a flag lookup throws, ret stays null.
                if (provider.getFlag("confidentiality")) {
                    ret = "auth-conf";
                } else if (provider.getFlag("integrity")) {
                    ret = "auth-int";
                } else {
                    ret = "auth";
                }
            } catch (SecurityProviderException spe) {}
        } else if (provider.containsKey(propName)) {
            // Any other name the provider holds as a key is returned as stored, and this check
            // comes before MAX_BUFFER, so a provider entry overrides the default below.
            ret = provider.get(propName);
        } else if (propName.equals(javax.security.sasl.Sasl.MAX_BUFFER)) {
            // A string giving 1048576 bytes, returned only when the provider holds no such key.
            ret = "1048576";
        }
        if (log.level >= 4) log.println("SaslClient: "+propName+" = "+ret);
        return ret;
    }
    public void dispose() throws SaslException {
        try {
            // provider is cleared only after dispose succeeds; if dispose throws, the reference
            // stays set and the error becomes SaslException.
            provider.dispose();
            provider = null;
        } catch (SecurityProviderException spe) {
            throw new SaslException(spe.getMessage(), spe);
        }
    }
}
