/*
 * Tries an ordered list of security providers, named by the comma-separated chain.names property,
 * until one succeeds. Keys that start with chain. stay in this object's own map; every other
 * property, flag, account and domain call goes to the current link. The first link is created
 * lazily. acceptSecContext and authenticate dispose each failed link and move to the next through
 * nextSecurityProvider. exportState and importState save and restore the current link's name, its
 * state and this map, so a chain can be rebuilt.
 */
package ralroto.security;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.util.Csv;
import ralroto.util.LogStream;

/** Chained security provider
 */
public class ChainSecurityProvider extends SecurityProvider {

    /**
     * The current link; null before first use and once the chain has run past its last name.
     */
    SecurityProvider provider = null;

    LogStream log = LogStream.getInstance();

    public ChainSecurityProvider(Map properties) {
        super(properties);
        try {
            // Each chain.<name>.service.password value is removed and stored again through
            // setProperty, so it ends up in the encrypted form; a SecurityProviderException here,
            // such as an empty chain.names, is only logged and construction goes on.
            String[] names = (String[]) getProperty("chain.names.array");
            for (int ni = 0; ni < names.length; ni ++) {
                String pname = "chain." + names[ni] + ".service.password";
                if (containsKey(pname)) {
                    // Map.remove returns the plain value and deletes it at once, so only the
                    // encrypted entry is left.
                    setProperty(pname, remove(pname));
                }
            }
        } catch (SecurityProviderException spe) {
            if (log.level >= 1) spe.printStackTrace(log);
        }
        if (log.level >= 4) log.println("ChainSecurityProvider: " + properties.get("chain.names"));
    }
    /**
     * chain. keys stay in this map, with service passwords sent to setEncryptedProperty; any other
     * key goes to the current link, creating the first one if needed.
     */
    public void setProperty(String name, Object obj) throws SecurityProviderException {
        if (name.startsWith("chain.")) {
            if (name.endsWith(".service.password")) {
                super.setEncryptedProperty(name, (String) obj, null);
            } else {
                super.setProperty(name, obj);
            }
        } else {
            getSecurityProvider().setProperty(name, obj);
        }
    }
    public Object getProperty(String name, Object def) throws SecurityProviderException {
        // NO_PROPERTY marks an absent value, so a stored null is told apart from a missing key and
        // only a missing key yields def.
        Object ret = NO_PROPERTY;
        if (name.startsWith("chain.")) {
            ret = super.getProperty(name, NO_PROPERTY);
            // The array is built on first request by parsing chain.names, then cached with put so
            // later calls read it straight from the map.
            if (ret == NO_PROPERTY && name.equals("chain.names.array")) {
                String str = (String) getProperty("chain.names");
                String[] names = null;
                try {
                    names = Csv.parseRow(str, ',', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM);
                } catch (IOException ioe) {
                    throw new SecurityProviderException(0, "Failed to parse property value: " + name, ioe);
                }
                // A null or empty result is rejected, so callers can index names[0] without a
                // bounds check.
                if (names == null || names.length == 0) throw new SecurityProviderException(0, "Invalid property value: " + name);
                put("chain.names.array", names);
                ret = names;
            }
        } else {
            // Non-chain lookups are answered by the current link, which getSecurityProvider
            // creates on first use.
            ret = getSecurityProvider().getProperty(name, NO_PROPERTY);
        }
        if (ret == NO_PROPERTY) return def;
        return ret;
    }
    SecurityProvider newSecurityProvider(String name, Map properties) throws SecurityProviderException {
        // Names are upper-cased, so link keys must use the upper-case name: for "ntlm" the prefix
        // is "chain.NTLM." and "chain.NTLM.domain" reaches the link as "domain".
        name = name.toUpperCase();
        String prefix = "chain." + name + ".";
        // Every caller here passes null, so each link's map is built from this map's prefixed
        // entries, minus provider.classname, which is read separately below.
        if (properties == null) {
            properties =  new HashMap();
            Iterator iter = keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.startsWith(prefix)) {
                    String pkey = key.substring(prefix.length());
                    if (!pkey.equals("provider.classname")) properties.put(pkey, get(key));
                }
            }
        }
        // The class name is read from this chain's own map, and the class must expose a public
        // single-Map constructor.
        String classname = (String) getProperty(prefix + "provider.classname");
        try {
            Class klass = Class.forName(classname);
            Constructor providerConstructor = klass.getConstructor(new Class[] { Map.class });
            SecurityProvider ret = (SecurityProvider) providerConstructor.newInstance(new Object[] { properties });
            // The upper-cased name is stored in the link itself, so nextSecurityProvider and
            // exportState can find its position in the chain.
            ret.put("chain.name", name);
            if (log.level >= 4) log.println("ChainSecurityProvider: Selected chain provider " + name);
            return ret;
        } catch (Exception ex) {
            throw new SecurityProviderException(0, "Failed to load SecurityProvider: " + classname, ex);
        }
    }
    /**
     * For the chain itself the map is copied without the cached chain.names.array, so the export
     * holds only chain.names and the array is rebuilt on demand; HashMap.clone copies the entries
     * shallowly.
     */
    protected void encodeObject(ByteBuffer bb, Object obj) throws EncodingException {
        if (obj instanceof ChainSecurityProvider) {
            HashMap m = (HashMap) ((HashMap) obj).clone();
            Iterator iter = m.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if ("chain.names.array".equals(key)) {
                    iter.remove();
                }
            }
            super.encodeObject(bb, m);
        } else {
            super.encodeObject(bb, obj);
        }
    }
    /**
     * Layout: either a null, or the link name followed by the link's state, which must be a
     * byte[]; then this object's map in all cases.
     */
    public Object exportState() throws SecurityProviderException {
        try {
            ByteBuffer bb = new ByteBuffer();
            if (provider == null) {
                encodeObject(bb, null);
            } else {
                encodeObject(bb, provider.get("chain.name"));
                encodeObject(bb, (byte[]) provider.exportState());
            }
            encodeObject(bb, this);
            return bb.getBuffer();
        } catch (EncodingException ee) {
            throw new SecurityProviderException(0, "Failed to export state", ee);
        }
    }
    /**
     * Reads back the same sequence that exportState writes.
     */
    public void importState(Object ostate) throws SecurityProviderException {
        if (ostate == null) throw new SecurityProviderException(0, "Failed to import state");
        byte[] bytes = (byte[]) ostate;
        // An empty array is rejected in the same way as null.
        if (bytes.length > 0) {
            try {
                ByteBuffer bb = new ByteBuffer(bytes, 0, bytes.length);
                String name = (String) decodeObject(bb);
                if (name != null) {
                    Object state = decodeObject(bb);
                    // The link is rebuilt from the properties this object already holds, before
                    // the saved map is merged in by putAll below.
                    provider = newSecurityProvider(name, null);
                    provider.importState(state);
                }
                HashMap props = (HashMap) decodeObject(bb);
                putAll(props);
            } catch (EncodingException ee) {
                throw new SecurityProviderException(0, "Failed to import state", ee);
            }
        } else {
            throw new SecurityProviderException(0, "Failed to import state");
        }
    }
    /**
     * Lazily creates the first link named in chain.names.array.
     */
    public SecurityProvider getSecurityProvider() throws SecurityProviderException {
        if (provider == null) {
            String[] names = (String[]) getProperty("chain.names.array");
            provider = newSecurityProvider(names[0], null);
        }
        return provider;
    }
    /**
     * Finds the current link by a case-insensitive name match, disposes it while ignoring errors,
     * and creates the next one; with names [A, B], A leads to B, and B leads to null, which ends
     * the callers' loops.
     */
    SecurityProvider nextSecurityProvider(String msg) throws SecurityProviderException {
        if (provider != null) {
            String name = (String) provider.getProperty("chain.name");
            String[] names = (String[]) getProperty("chain.names.array");
            for (int ni = 0; ni < names.length; ni ++) {
                if (name.equalsIgnoreCase(names[ni])) {
                    try {
                        provider.dispose();
                    } catch (SecurityProviderException spe1) {
                    } finally {
                        provider = null;
                    }
                    // Advances past the current link's position to choose its successor.
                    ni++;
                    if (ni < names.length) {
                        if (log.level >= 3) {
                            // A null msg is logged with no prefix.
                            msg = msg == null ? "" : msg + ": ";
                            log.println("ChainSecurityProvider: " + msg + "Selecting new chain provider: " + names[ni]);
                        }
                        provider = newSecurityProvider(names[ni], null);
                    }
                }
            }
        }
        return provider;
    }
    public String getName() throws SecurityProviderException {
        return getSecurityProvider().getName();
    }
    public boolean getFlag(String name) throws SecurityProviderException {
        return getSecurityProvider().getFlag(name);
    }
    public void setFlag(String name, boolean value) throws SecurityProviderException {
        getSecurityProvider().setFlag(name, value);
    }
    public Domain getDomain(String dname, String[] attrs) throws SecurityProviderException {
        return getSecurityProvider().getDomain(dname, attrs);
    }
    public Account getAccount(String acctname, String[] attrs) throws SecurityProviderException {
        return getSecurityProvider().getAccount(acctname, attrs);
    }
    /**
     * Does not create a link, so this is null before the first link exists.
     */
    public String getIdentity() throws SecurityProviderException {
        return provider == null ? null : provider.getIdentity();
    }
    public boolean isComplete() {
        return provider == null ? false : provider.isComplete();
    }
    /**
     * Links without an ntlmssp or spnego accept capability are skipped. The first success returns
     * at once; otherwise the last failure is rethrown once the chain runs out, or a failure of its
     * own when no link could accept.
     */
    public byte[] acceptSecContext(byte[] token, int off, int len) throws SecurityProviderException {
        // Holds the most recent link failure, which is rethrown once the chain runs out.
        SecurityProviderException spe = null;
		SecurityProvider sp = getSecurityProvider();
        String msg;
        while (sp != null) {
            msg = null;
            // Capability flags are read from each link in turn; a link lacking both flags is
            // disposed without an attempt.
            if (sp.getFlag("capabilities.accept.ntlmssp") || sp.getFlag("capabilities.accept.spnego")) {
                try {
                    return sp.acceptSecContext(token, off, len);
                } catch (SecurityProviderException spe0) {
                    spe = spe0;
                    if (log.level >= 4) spe.printStackTrace(log);
                    msg = "Authentication failed: " + spe.getMessage();
                }
            }
            try {
                // Errors while disposing the failed link are ignored so the loop can still
                // advance.
                provider.dispose();
            } catch (SecurityProviderException spe1) {}
            sp = nextSecurityProvider(msg);
        }
        if (spe == null) throw new SecurityProviderException(0, "No chain provider accepts security contexts");
        throw spe;
    }
    /**
     * Tries each link in order with no capability check; the first success returns at once.
     */
    public void authenticate(Object credential) throws SecurityProviderException {
        SecurityProviderException spe = null;
        SecurityProvider sp = getSecurityProvider();
        String msg;
        while (sp != null) {
            msg = null;
            try {
                sp.authenticate(credential);
                return;
            } catch (SecurityProviderException spe0) {
                spe = spe0;
                if (log.level >= 4) spe.printStackTrace(log);
                msg = "Login failed: " + spe.getMessage();
            }
            try {
                sp.dispose();
            } catch (SecurityProviderException spe1) {}
            sp = nextSecurityProvider(msg);
        }
        // getSecurityProvider either returns a link or throws, so the loop runs at least once and
        // spe is set by the time the chain runs out.
        throw spe;
    }
    /**
     * Only the current link is disposed; the reference is kept, so getIdentity and isComplete
     * still consult it.
     */
    public void dispose() throws SecurityProviderException {
        if (provider != null) provider.dispose();
    }
}
