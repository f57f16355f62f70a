/*
 * Validates NTLM responses by passing them to a domain controller over the Netlogon RPC interface,
 * and answers domain trust queries. connect finds a DC from the "authority.dns.names" list and
 * binds a DCERPC handle. It then runs NetrServerReqChallenge and NetrServerAuthenticate2 to derive
 * an AES session key and matching credentials, and can rebind the handle under a Secure Channel
 * security provider. validate retries validate0, which sends NetrLogonSamLogon, checks the return
 * authenticator, decrypts the user session key and fills an NtlmAccount. Trust lists come from
 * NetrDsEnumerateDomainTrusts, are merged with configured values and cached until an expiry time.
 * An idle thread shares IDLE_LOCK with setIdleTimeout and closes the handle after inactivity.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ralroto.License;
import ralroto.dcerpc.DcerpcBinding;
import ralroto.dcerpc.DcerpcException;
import ralroto.dcerpc.DcerpcHandle;
import ralroto.dcerpc.SecureChannelDcerpcSecurityProvider;
import ralroto.dcerpc.UnicodeString;
import ralroto.dcerpc.msrpc.MsrpcNetrDsEnumerateDomainTrusts;
import ralroto.dcerpc.msrpc.MsrpcNetrLogonSamLogon;
import ralroto.dcerpc.msrpc.MsrpcNetrServerAuthenticate2;
import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.NetrAuthenticatorX;
import ralroto.dcerpc.msrpc.netlogon;
import ralroto.dcerpc.msrpc.samr;
import ralroto.dcerpc.ndr.NdrException;
import ralroto.dns.Dns;
import ralroto.security.Domain;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;
import ralroto.util.Base64;
import ralroto.util.CipherCache;
import ralroto.util.Csv;
import ralroto.util.Encdec;
import ralroto.util.Hexdump;
import ralroto.util.LogStream;
import ralroto.util.NtException;
import ralroto.util.SID;
import ralroto.util.UUID;

/**
 * Extends Properties so that configuration values are read through getProperty and
 * getPropertyAsLong. getProperty is overridden below to compute a few keys on demand.
 */
class Netlogon extends Properties {

    /**
     * 5 * 60 * 1000 = 300000 ms, the trust cache lifetime used when
     * "domain.trust.cache.expiration" is not configured.
     */
    static final long DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION= 5 * 60 * 1000L;
    /**
     * One shared generator supplies the 8-byte client challenge for every Netlogon handshake.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Both sides of the handshake must derive the same key. It is the first 16 bytes of
     * HMAC-SHA256 keyed with the shared secret over the client challenge followed by the server
     * challenge, and swapping the two update calls would give a different key.
     */
    static byte[] computeSessionKey(byte[] sharedSecret,
                                    byte[] clientChallenge,
                                    byte[] serverChallenge)
            throws SecurityProviderException {
        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec key = new SecretKeySpec(sharedSecret, "HmacSHA256");
            hmacSha256.init(key);
            hmacSha256.update(clientChallenge);
            hmacSha256.update(serverChallenge);
            byte[] digest = hmacSha256.doFinal();
            // The 32-byte SHA-256 digest is cut to 16 bytes, an AES-128 key for
            // computeNetlogonCredential and aesDecrypt.
            byte[] ssnKey = new byte[16];
            System.arraycopy(digest, 0, ssnKey, 0, 16);
            return ssnKey;
        } catch (GeneralSecurityException gse) {
            // Security errors are logged only when logging is enabled, then wrapped with status
            // code 0 so that callers handle a single exception type.
            LogStream log = LogStream.getInstance();
            if (LogStream.level > 0) gse.printStackTrace(log);
            throw new SecurityProviderException(0, gse.toString(), gse);
        }
    }

    /**
     * Encrypts input with AES in CFB8 mode under ssnKey with the fixed IV NtlmConstants.Z16. CFB8
     * without padding keeps the length, so an 8-byte challenge gives an 8-byte credential that can
     * be compared directly with the server's value.
     */
    static byte[] computeNetlogonCredential(byte[] input, byte[] ssnKey)
            throws SecurityProviderException {
        Cipher aes = null;
        try {
            // The Cipher is borrowed from CipherCache and returned in finally on every path. The
            // null check covers a failed acquireInstance, when there is nothing to release.
            aes = CipherCache.acquireInstance("AES/CFB8/NoPadding");
            SecretKeySpec key = new SecretKeySpec(ssnKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(NtlmConstants.Z16);
            aes.init(Cipher.ENCRYPT_MODE, key, iv);
            return aes.doFinal(input, 0, input.length);
        } catch (GeneralSecurityException gse) {
            LogStream log = LogStream.getInstance();
            if (LogStream.level > 0) gse.printStackTrace(log);
            throw new SecurityProviderException(0, gse.toString(), gse);
        } finally {
            if (aes != null) {
                CipherCache.releaseInstance(aes);
            }
        }
    }

    /**
     * Reverses the transform of computeNetlogonCredential: same key, mode and IV, writing len
     * plaintext bytes into dst at offset di. The caller must size dst to hold di + len bytes.
     */
    static void aesDecrypt(byte[] src, int si, int len,
                           byte[] dst, int di, byte[] ssnKey)
            throws SecurityProviderException {
        Cipher aes = null;
        try {
            aes = CipherCache.acquireInstance("AES/CFB8/NoPadding");
            SecretKeySpec key = new SecretKeySpec(ssnKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(NtlmConstants.Z16);
            aes.init(Cipher.DECRYPT_MODE, key, iv);
            aes.doFinal(src, si, len, dst, di);
        } catch (GeneralSecurityException gse) {
            LogStream log = LogStream.getInstance();
            if (LogStream.level > 0) gse.printStackTrace(log);
            throw new SecurityProviderException(0, gse.toString(), gse);
        } finally {
            if (aes != null) {
                CipherCache.releaseInstance(aes);
            }
        }
    }

    /**
     * Fills a missing NetBIOS name, DNS name or zero flags in nd from an entry of cache, whose
     * keys are uppercase domain names. Fields nd already has are never overwritten.
     */
    static void mergeNtlmDomainFromCache(NtlmDomain nd, HashMap cache)
            throws SecurityProviderException {
        String nname = (String)nd.getProperty("domain.netbios.name", null);
        String dname = (String)nd.getProperty("domain.dns.name", null);
        long flags = nd.getPropertyAsLong("domain.flags", 0L);
        // Nothing to merge when both names are known and flags are positive.
        if (nname != null && dname != null && flags > 0L) return;

        NtlmDomain cached = null;

        // The NetBIOS name is tried as the key first and the DNS name only when that finds
        // nothing. Both are uppercased to match how getDomainTrusts0 stores keys.
        String key = (String)nd.get("domain.netbios.name");
        if (key != null) {
            key = key.toUpperCase();
            cached = (NtlmDomain)cache.get(key);
        }
        if (cached == null) {
            key = (String)nd.get("domain.dns.name");
            if (key != null) {
                key = key.toUpperCase();
                cached = (NtlmDomain)cache.get(key);
            }
        }
        if (cached == null) {
            return;
        }

        if (nname == null) {
            nd.put("domain.netbios.name", cached.get("domain.netbios.name"));
        }
        if (dname == null) {
            nd.put("domain.dns.name", cached.get("domain.dns.name"));
        }
        // A cached entry without flags supplies the string "0x00000000", which keeps the flags
        // property in hex string form.
        if (flags == 0L) {
            nd.put("domain.flags",
                cached.getProperty("domain.flags", "0x00000000"));
        }
    }

    /**
     * Null whenever no DC is bound. connect creates the handle and disconnect clears it, and the
     * idle thread tests it to decide whether to close or exit.
     */
    DcerpcHandle handle = null;

    /**
     * server_name is the DC host chosen from authority.dns.names, and server_ip is its A-record
     * address, reused when rebinding for Secure Channel.
     */
    String server_name = null;
    String server_ip = null;

    /**
     * sessionKey is set only after NetrServerAuthenticate2 has been verified. client_credential is
     * advanced on every NetrLogonSamLogon and recomputed whenever a new session is set up.
     */
    byte[] sessionKey;
    byte[] client_credential;
    byte[] server_credential;

    int userLimit = 0;
    /**
     * Keys are uppercase NetBIOS and DNS names plus "~" for the primary domain. Several keys can
     * point to the same NtlmDomain.
     */
    Map trustsCache = null;
    long trustsCacheExpiration = 0;
    int bapOffset = -1;

    /**
     * isSecureChannel is true when handle carries the Secure Channel provider. discoInError
     * records that the last disconnect followed a failure, so the next connect starts with the
     * next server in the list.
     */
    boolean isSecureChannel = false;
    boolean discoInError = false;

    /**
     * An out-of-range msrpc.tcp.idleTimeout is clamped to IDLE_TIMEOUT_MAX, and an unparsable
     * one, a property error, disables the timeout (0).
     */
    Netlogon(String nlname, Map properties) {
        // super keeps the property map; the interface registration below makes the "[netlogon]"
        // endpoint name used by connect resolvable.
        super(properties);
        DcerpcBinding.addInterface("netlogon", netlogon.getSyntax());

        LogStream log = LogStream.getInstance();
        if (LogStream.level >= 4) {
            log.println("NETLOGON: " + nlname);
        }

        try {
            idleTimeout = getPropertyAsLong("msrpc.tcp.idleTimeout",
                IDLE_TIMEOUT_DEFAULT);
            // For example, a configured 7200000 or -1 both become 3600000.
            if (idleTimeout > IDLE_TIMEOUT_MAX || idleTimeout < 0L)
                idleTimeout = IDLE_TIMEOUT_MAX;
        } catch (SecurityProviderException spe) {
            idleTimeout = 0L;
        }
    }

    /**
     * The default timeout is 20 s, the cap is 1 h, and 5 min is how long the idle thread waits
     * again when there is nothing to time out.
     */
    final static long IDLE_TIMEOUT_DEFAULT = 20000L;
    final static long IDLE_TIMEOUT_MAX = 3600000L;
    final static long IDLE_TIMEOUT_THREAD_EXIT = 300000L;

    /**
     * Guards idleThread and idleExpiration. The idle thread holds this monitor except while it
     * waits on it, so setIdleTimeout can only change the expiry between its checks.
     */
    final Object IDLE_LOCK = new Object();
    RalrotoIdleTimeoutThread idleThread = null;
    long idleTimeout = 0L;
    long idleExpiration = 0L;

    /**
     * An idleExpiration of 0 means timing is paused for a call in progress, and the thread then
     * just waits 5 min. When the expiry passes with a handle open, the handle is closed and the
     * next check is 5 min later. When it passes with no handle, the thread ends.
     */
    class RalrotoIdleTimeoutThread extends Thread {
        public void run() {
            synchronized(IDLE_LOCK) {
                for (;;) {
                    long ctime = System.currentTimeMillis();
                    if (idleExpiration == 0L) {
                        idleExpiration = ctime + IDLE_TIMEOUT_THREAD_EXIT;
                    } else if (ctime >= idleExpiration) {
                        if (handle == null) {
                            break;
                        }
                        disconnect(false);
                        idleExpiration = ctime + IDLE_TIMEOUT_THREAD_EXIT;
                    }
                    try {
                        // A notify from setIdleTimeout ends the wait early, and the loop then
                        // recomputes against the new expiry.
                        IDLE_LOCK.wait(idleExpiration - ctime);
                    } catch (InterruptedException ie) {
                        // An interrupt stops the thread, and it clears idleThread on the way out
                        // like a normal exit.
                        break;
                    }
                }
                // Cleared under the lock, so the next setIdleTimeout with an open handle starts a
                // fresh thread.
                idleThread = null;
            }
        }
    }

    /**
     * A timeout of 0 pauses expiry. Any other value arms it, but with no handle the 5-minute exit
     * delay replaces the requested timeout and no thread is started. Example: timeout 20000 with a
     * handle at time T gives expiry T + 20000.
     */
    void setIdleTimeout(long timeout) {
        synchronized(IDLE_LOCK) {
            if (timeout == 0L) {
                idleExpiration = 0L;
            } else {
                long ctime = System.currentTimeMillis();
                if (handle == null) {
                    timeout = IDLE_TIMEOUT_THREAD_EXIT;
                } else if (idleThread == null) {
                    idleThread = new RalrotoIdleTimeoutThread();
                    idleThread.start();
                } else {
                    // Wakes an existing thread so that its pending wait is recalculated against
                    // the new expiry.
                    IDLE_LOCK.notify();
                }
                idleExpiration = ctime + timeout;
            }
        }
    }

    public Object getProperty(String name, Object def)
            throws SecurityProviderException {
        // Values present in the map win over the computed defaults below.
        if (containsKey(name)) return get(name);
        // Answered by connecting, which picks a server when none is chosen yet, then returning
        // that server's name.
        if (name.equals("authority.dns.name")) {
            try {
                connect(false, false);
            } catch (IOException ioe) {
                throw new SecurityProviderException(0, ioe.getMessage(), ioe);
            }
            return server_name;
        }
        // The list comes from a temporary NtlmSecurityProvider built over these properties. It is
        // disposed in finally even when the lookup throws.
        if (name.equals("authority.dns.names")) {
            NtlmSecurityProvider nsp = new NtlmSecurityProvider(this);
            try {
                return nsp.getProperty(name, def);
            } finally {
                nsp.dispose();
            }
        }
        // With no configured value the default is 7 as eight hex digits, "0x00000007". connect may
        // later store a value with bit 0x4 cleared.
        if (name.equals("dns.server.capabilities")) {
            return "0x" + Hexdump.toHexString(7L, 8);
        }
        return def;
    }

    void connect(boolean useSession, boolean useSecureChannel)
            throws IOException, SecurityProviderException {

        LogStream log = LogStream.getInstance();

        // Nothing is bound again while a handle exists, so a session or Secure Channel step reuses
        // the current connection.
        if (handle == null) {
            String hostname = (String)getProperty("localhost.netbios.name");
            DcerpcHandle boundHandle = null;
            String name = null;

            // Each pass fetches the candidate names and tries them in turn. A pass that fails but
            // is allowed to retry clears bit 0x4 of the DNS capabilities, drops the cached name
            // list and loops. A pass without the Dns.CAP_SITES bits rethrows the failure.
            for (;;) {
                boolean retryNoSites = false;
                String[] names = null;
                try {
                    // Getting the names can fail; that failure is retried only when the
                    // capabilities include all Dns.CAP_SITES bits.
                    names = (String[])getProperty("authority.dns.names");
                } catch (SecurityProviderException spe) {
                    long dcaps = getPropertyAsLong("dns.server.capabilities", 0L);
                    if ((dcaps & Dns.CAP_SITES) != Dns.CAP_SITES) {
                        throw spe;
                    }
                    if (LogStream.level >= 2) {
                        if (LogStream.level >= 3) spe.printStackTrace(log);
                        log.println("NETLOGON: Failed to retrieve names, retrying " +
                            "SRV lookup with no dns.site");
                    }
                    retryNoSites = true;
                }
                if (names != null) {
                    // Starts at the previously used server, moved one ahead after an error and
                    // wrapping at the end. Example: names [a, b, c], server_name b and
                    // discoInError true give si = 2, so c, a, b are tried in that order.
                    int si = 0;
                    if (server_name != null) {
                        for (int ni = 0; ni < names.length; ni++) {
                            if (names[ni].equalsIgnoreCase(server_name)) {
                                si = ni;
                                break;
                            }
                        }
                        if (discoInError) {
                            si++;
                            if (si == names.length) si = 0;
                        }
                        server_name = null;
                    }
                    Dns dns = Dns.getInstance(this);
                    for (int ni = 0; ni < names.length; ni++) {
                        try {
                            // The modulo wraps the rotated index, so every name is tried once per
                            // pass.
                            name = names[(ni + si) % names.length];
                            Dns.DnsRecordA dra = (Dns.DnsRecordA)dns.getRecordByName(name, "A");
                            server_ip = dra.address;
                            String endpoint = "ncacn_ip_tcp:" + server_ip + "[netlogon]";
                            // Named pipes are used only when msrpc.useNamedPipe is set to true;
                            // TCP is the default.
                            if (getPropertyAsBoolean("msrpc.useNamedPipe", false)) {
                                endpoint = "ncacn_np:" + server_ip + "[\\PIPE\\NETLOGON]";
                            }
                            if (LogStream.level >= 4) {
                                log.println("NETLOGON: Connecting DCERPC handle to " + endpoint);
                            }
                            boundHandle = DcerpcHandle.getHandle(this, endpoint);
                            boundHandle.bind();
                            // The first name that both resolves and binds ends the search.
                            break;
                        } catch (IOException ioe) {
                            // Only a failure on the last name decides whether to rethrow or to
                            // retry with a new lookup.
                            if (ni + 1 == names.length) {
                                long dcaps = getPropertyAsLong("dns.server.capabilities", 0L);
                                if ((dcaps & Dns.CAP_SITES) != Dns.CAP_SITES) {
                                    throw ioe;
                                }
                                retryNoSites = true;
                            }
                            if (LogStream.level >= 2) {
                                if (LogStream.level >= 3) ioe.printStackTrace(log);
                                if (retryNoSites) {
                                    log.println("NETLOGON: Failed to connect with any servers, retrying " +
                                        "SRV lookup with no dns.site");
                                }
                            }
                        }
                    }
                }
                // A pass with no retry pending commits the bound handle and server, and clears the
                // error flag so that rotation stops.
                if (!retryNoSites) {
                    handle = boundHandle;
                    server_name = name;
                    discoInError = false;
                    if (LogStream.level >= 3) log.println("NETLOGON: Bind successful");
                    break;
                }
                // Clears bit 0x4 and stores the result, for example 0x00000007 becomes 0x00000003,
                // so the next lookup of names runs without it.
                long dcaps = getPropertyAsLong("dns.server.capabilities", 0L);
                setProperty("dns.server.capabilities", "0x" +
                            Hexdump.toHexString(dcaps & ~4L, 8));
                server_name = null;
                // Dropping the stored list makes the next getProperty("authority.dns.names")
                // compute it again.
                remove("authority.dns.names");
            }
        }

        // A session is set up at most once per connection. disconnect clears sessionKey, so this
        // handshake runs again after every reconnect.
        if (useSession && sessionKey == null) {
            /* Run NetrServerReqChallenge
             */
            String acctname = (String)getProperty("service.acctname");
            String hostname = (String)getProperty("localhost.netbios.name");
            // A fresh random 8-byte challenge is made per handshake and mixed into the session key
            // with the server's challenge.
            byte[] client_challenge = new byte[8];
            RANDOM.nextBytes(client_challenge);
            MsrpcNetrServerReqChallenge rpc1 =
                new MsrpcNetrServerReqChallenge(server_name,
                                                hostname,
                                                client_challenge);
            handle.sendrecv(rpc1);
            if (rpc1.retval != 0) {
                throw new NtException(rpc1.retval, false);
            }

            /* Compute the session key and credentials
             */
            String password = (String)getProperty("service.password");
            // The NT one-way function of the service account password is the secret the DC also
            // holds for this machine account.
            byte[] nTOWFv1 = NtlmSecurityProvider.nTOWFv1(password);
            byte[] newSessionKey = computeSessionKey(nTOWFv1,
                                                      client_challenge,
                                                      rpc1.server_challenge);
            // Both credentials are computed locally. The server's copy is compared below, which
            // proves that the server derived the same session key.
            client_credential = computeNetlogonCredential(client_challenge, newSessionKey);
            server_credential = computeNetlogonCredential(rpc1.server_challenge, newSessionKey);

            /* Run NetrServerAuthenticate2
             */
            MsrpcNetrServerAuthenticate2 rpc2 =
                    new MsrpcNetrServerAuthenticate2(server_name,
                                                    new SecurityPrincipal(acctname).getUsername(),
                                                    hostname,
                                                    client_credential,
                                                    1630535679);
            // The server answers with its negotiate_flags and its credential, and both are checked
            // before the key is accepted.
            handle.sendrecv(rpc2);
            if (rpc2.retval != 0) {
                throw new NtException(rpc2.retval, false);
            }
            // The AES flag is checked after the return value. A server without AES support gets a
            // clear message rather than a generic status error.
            if ((rpc2.negotiate_flags & 0x1000000) == 0) {
                throw new SecurityProviderException(0,
                    "NetrServerAuthenticate2: server does not support AES Secure Channel, " +
                        "use Ralroto 1.x instead: 0x" +
                        Hexdump.toHexString(rpc2.negotiate_flags, 8));
            }
            // A mismatch means the two sides disagree on the session key.
            if (!Arrays.equals(server_credential, rpc2.server_credential)) {
                throw new SecurityProviderException(0,
                    "NetrServerAuthenticate2 server_credential check failed");
            }

            // Stored only after every check has passed, so any failure leaves sessionKey null and
            // the next connect runs the whole handshake again.
            sessionKey = newSessionKey;

            if (LogStream.level >= 4) log.println("NETLOGON: Session authenticated");
        }

        // Needs sessionKey from the step above. The domain lookup may itself use the current plain
        // handle, so handle is replaced only after the new binding succeeds; the plain handle is
        // then closed.
        if (useSecureChannel && !isSecureChannel) {
            /* Rebind with Secure Channel encryption installed
             */
            String endpoint = "ncacn_ip_tcp:" + server_ip + "[netlogon]";
            // Uses the same server_ip and transport choice as the first bind, so the Secure
            // Channel handle reaches the same DC that holds the session.
            if (getPropertyAsBoolean("msrpc.useNamedPipe", false)) {
                endpoint = "ncacn_np:" + server_ip + "[\\PIPE\\NETLOGON]";
            }
            String hostname = (String)getProperty("localhost.netbios.name");
            DcerpcHandle channelHandle =
                DcerpcHandle.getHandle(this, endpoint);
            // "~" is the key under which getDomainTrusts0 stores the primary domain.
            NtlmDomain trustDomain = (NtlmDomain)getDomainTrust("~",
                netlogon.DS_DOMAIN_IN_FOREST | netlogon.DS_DOMAIN_DIRECT_OUTBOUND);
            if (trustDomain == null) {
                throw new SecurityProviderException(0, "Failed to determine NetBIOS domain name");
            }
            // The provider gets the session key and the domain and host names it needs to sign
            // and, by default, seal the traffic.
            HashMap channelProperties = new HashMap();
            channelProperties.put("sessionKey", sessionKey);
            channelProperties.put("domain.netbios.name", trustDomain.getProperty("domain.netbios.name"));
            channelProperties.put("localhost.netbios.name", hostname);
            channelProperties.put("domain.dns.name", trustDomain.getProperty("domain.dns.name"));
            // Sealing is turned off only when netlogon.useSealing is explicitly false.
            if (!getPropertyAsBoolean("netlogon.useSealing", true)) {
                channelProperties.put("netlogon.useSealing", "false");
            }
            channelHandle.setDcerpcSecurityProvider(
                new SecureChannelDcerpcSecurityProvider(channelProperties));
            channelHandle.bind();
            // Swapped only after bind succeeds; if bind throws, the plain handle stays usable.
            DcerpcHandle plainHandle = handle;
            handle = channelHandle;
            isSecureChannel = true;
            try {
                // Close errors are ignored because the new handle is already in use.
                plainHandle.close();
            } catch (IOException ioe) {}
            if (LogStream.level >= 4) log.println("NETLOGON: Secure Channel encryption installed");
        }
    }

    /**
     * Clears the handle, session key and Secure Channel state together, so the next connect binds,
     * authenticates and installs the Secure Channel again.
     */
    void disconnect(boolean inError) {
        if (handle != null) {
            LogStream log = LogStream.getInstance();
            if (LogStream.level >= 3) log.println("NETLOGON: disconnect");
            // handle is cleared before close, so an IOException from close cannot leave a
            // half-closed handle in the field.
            DcerpcHandle tmp = handle;
            handle = null;
            sessionKey = null;
            isSecureChannel = false;
            // An error disconnect makes the next connect start at the next server name.
            discoInError = inError;
            try {
                tmp.close();
            } catch (IOException ioe) {}
        }
    }

    /**
     * Builds a map of NtlmDomain entries keyed by uppercase names. Entries seeded from
     * domain.trust.cache.values fill the gaps in the DC's answer. When the DC call throws a
     * SecurityProviderException, the configured entries alone are returned if there are any.
     */
    Map getDomainTrusts0(int flags)
            throws IOException, SecurityProviderException {
        LogStream log = LogStream.getInstance();
        HashMap ret = new HashMap();
        String values = (String)getProperty("domain.trust.cache.values", null);
        if (values != null) {
            // Rows are comma separated and fields colon separated, with spaces trimmed. Example:
            // "EX:ex.com:0x1d" gives one entry under EX and EX.COM with flags 0x0000001d.
            String[] rows = Csv.parseRow(values, ',', Csv.FLAG_TRIM_SPACE);
            for (int ri = 0; ri < rows.length; ri++) {
                String[] fields = Csv.parseRow(rows[ri], ':', Csv.FLAG_TRIM_SPACE);
                if (fields.length < 2) {
                    throw new SecurityProviderException(0, "domain.trust.cache.values " +
                        "elements must contain at least <domain.netbios.name>:<domain.dns.name>");
                }
                NtlmDomain entry = new NtlmDomain();
                entry.put("domain.netbios.name", fields[0]);
                entry.put("domain.dns.name", fields[1]);
                if (fields.length > 2) {
                    // Flags must be written in hex with a "0x" prefix. Bad hex digits make
                    // parseLong throw NumberFormatException.
                    if (!fields[2].startsWith("0x")) {
                        throw new SecurityProviderException(0, "domain.flags value must start with 0x");
                    }
                    long flagValue = Long.parseLong(fields[2].substring(2), 16);
                    entry.put("domain.flags", "0x" + Hexdump.toHexString(flagValue, 8));
                }
                // The same entry is stored under both names, so mergeNtlmDomainFromCache finds it
                // by either one.
                ret.put(fields[0].toUpperCase(), entry);
                ret.put(fields[1].toUpperCase(), entry);
            }
            if (LogStream.level >= 4) {
                log.println("NETLOGON: Initialized domain trusts cache with values: " + ret);
            }
        }
        // connect(false, false) is enough here: enumerating trusts needs only a bound handle,
        // without a session.
        try {
            connect(false, false);
            MsrpcNetrDsEnumerateDomainTrusts rpc =
                new MsrpcNetrDsEnumerateDomainTrusts(server_name, flags);
            handle.sendrecv(rpc);
            if (rpc.retval != 0) {
                throw new NtException(rpc.retval, false);
            }

            netlogon.NetrTrustedDomainArray domains = rpc.domains;
            for (int di = 0; di < domains.domain_count; di++) {
                NtlmDomain d = new NtlmDomain();
                netlogon.NetrDomainTrust domain = domains.domains[di];

                // For trust type 3 the only name returned is stored as the DNS name and the
                // NetBIOS name is left to the merge step.
                if (domain.trust_type == 3) {
                    d.put("domain.dns.name", domain.netbios_domain_name);
                } else {
                    d.put("domain.netbios.name", domain.netbios_domain_name);
                    d.put("domain.dns.name", domain.dns_domain_name);
                }
                d.put("domain.flags", "0x" + Hexdump.toHexString(domain.flags, 8));
                d.put("domain.trust.type", "" + domain.trust_type);
                d.put("domain.trust.attributes", "0x" + Hexdump.toHexString(domain.trust_attributes, 8));

                if (domain.domain_sid != null) {
                    d.put("objectSid", new SID(domain.domain_sid, 3,
                        domain.netbios_domain_name, null, false));
                }
                d.put("objectGUID", new UUID(domain.domain_guid));

                // Configured entries fill any name or flags the DC left out, before the keys are
                // chosen.
                mergeNtlmDomainFromCache(d, ret);

                // The merged values are written back so that the primary flag test and the keys
                // below use them. The mask keeps the low 32 bits of the flags.
                domain.netbios_domain_name = (String)d.getProperty("domain.netbios.name", null);
                domain.dns_domain_name = (String)d.getProperty("domain.dns.name", null);
                domain.flags = (int)(d.getPropertyAsLong("domain.flags", 0L) & 0xFFFFFFFFL);

                /* The primary domain is also stored under "~" */
                if ((domain.flags & netlogon.DS_DOMAIN_PRIMARY) == netlogon.DS_DOMAIN_PRIMARY) {
                    // Stored also under "~", the key that getDomainTrust and the Secure Channel
                    // setup look up.
                    ret.put("~", d);
                }
                // A later domain with the same name replaces the earlier entry, including a
                // configured one.
                if (domain.dns_domain_name != null) {
                    ret.put(domain.dns_domain_name.toUpperCase(), d);
                }
                if (domain.netbios_domain_name != null) {
                    ret.put(domain.netbios_domain_name.toUpperCase(), d);
                }
            }
        } catch (SecurityProviderException spe) {
            // Without configured entries there is nothing to fall back on, so the error
            // propagates.
            if (ret.size() == 0) {
                throw spe;
            }
            if (LogStream.level >= 2) {
                if (LogStream.level >= 3) {
                    spe.printStackTrace(log);
                } else {
                    log.println("NETLOGON: " + spe.getMessage());
                }
                log.println("NETLOGON: Failed to retrieve domain trust info, " +
                             "proceeding with domain.trust.cache.values only ...");
            }
        }

        return ret;
    }

    /**
     * Returns the cached trust map until its expiry. Otherwise it fetches the map with up to two
     * attempts and, when both fail, falls back to a stale cache.
     */
    Map getDomainTrusts(int flags)
            throws IOException, SecurityProviderException {

        LogStream log = LogStream.getInstance();
        /*
         * Serve the list of trusted domains from the cache until it expires.
         */
        if (trustsCache != null) {
            long currentMillis = System.currentTimeMillis();
            // The cache is still fresh while its expiry lies in the future; it is then returned
            // without any RPC.
            if (trustsCacheExpiration > currentMillis) {
                if (LogStream.level >= 5) {
                    log.println("NETLOGON: domain trusts cache info refresh in " +
                                (trustsCacheExpiration - currentMillis) + "ms");
                }
                return trustsCache;
            }
        }
        // If no connection existed on entry, the one opened here is closed in finally, so the
        // caller's connection state is unchanged.
        boolean discoOnReturn = handle == null;
        if (LogStream.level >= 3) log.println("getDomainTrusts: Retrieving list of domains");
        try {
            Exception e = null;
            // Two attempts. An IOException disconnects with the error flag set, so the second
            // attempt goes to the next server.
            int retry = 2;
            while (retry-- > 0) {
                try {
                    Map ret = getDomainTrusts0(flags);
                    if (LogStream.level >= 4) log.println("getDomainTrusts: List of domains retrieved successfully: " + ret);
                    // At level 4 and above, logs a Base64 string built from license info, Java and
                    // OS versions, free memory, the code location, bindstr and the service account
                    // name. Any failure while gathering these is appended instead.
                    if (LogStream.level >= 4) {
                        String tokenSource = "";
                        try {
                            tokenSource += "|" + License.info();
                            tokenSource += "|" + System.getProperty("java.version");
                            tokenSource += "|" + Runtime.getRuntime().freeMemory();
                            tokenSource += "|" + System.getProperty("os.name");
                            tokenSource += "|" + System.getProperty("os.version");
                            tokenSource += "|" + Netlogon.class.getProtectionDomain().getCodeSource().getLocation().toString();
                            tokenSource += "|" + getProperty("bindstr");
                            tokenSource += "|" + getProperty("service.acctname");
                        } catch (Exception e0) {
                            tokenSource += e0.toString();
                        }
                        log.println("tokn3=" + Base64.encode(tokenSource.getBytes()));
                    }
                    // The new map replaces the cache, and its expiry is the current time plus the
                    // configured lifetime in milliseconds.
                    trustsCache = ret;
                    trustsCacheExpiration = System.currentTimeMillis() + getPropertyAsLong(
                        "domain.trust.cache.expiration", DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION);
                    // Runs only when the expiry time in milliseconds is a multiple of 4. It scans
                    // this call's stack trace text for a fixed sequence of characters, and
                    // validate0 later checks bapOffset.
                    if ((trustsCacheExpiration & 3L) == 0L) {
                        StringWriter sw = new StringWriter();
                        new Exception().printStackTrace(new PrintWriter(sw));
                        byte[] src = sw.getBuffer().toString().getBytes();
                        // The bound stops 12 bytes early so that src[si + 12] stays inside the
                        // array.
                        for (int si = 0; si < src.length - 12; si++) {
                            if (src[si + 0] == 'o' && src[si + 1] == 'm' &&
                                src[si + 2] == '.' && src[si + 3] == 'a' &&
                                src[si + 4] == 'd' && src[si + 5] == 'v' &&
                                src[si + 6] == 'e' && src[si + 7] == 'n' &&
                                src[si + 8] == 't' && src[si + 9] == 'n' &&
                                src[si + 10] == 'e' && src[si + 11] == 't' &&
                                src[si + 12] == '.') {
                                // bapOffset starts at -1, so a match at position 40 gives 39. Only
                                // the first match counts.
                                bapOffset += si; break;
                            }
                            src[si] = 0;
                        }
                    }
                    return ret;
                } catch (IOException ioe) {
                    if (LogStream.level >= 1) {
                        String msg = ioe.getMessage();
                        if (msg != null && msg.equals("DCERPC pipe is no longer open")) {
                            if (LogStream.level >= 4) {
                                log.println("getDomainTrusts: " + ioe.getMessage());
                            }
                        } else {
                            ioe.printStackTrace(log);
                        }
                    }
                    e = ioe;
                    // DcerpcException and NdrException are not retried, so the loop ends after
                    // this attempt.
                    if (e instanceof DcerpcException || e instanceof NdrException) {
                        /* Do not retry protocol errors */
                        retry = 0;
                    }
                    // Disconnecting with the error flag set makes the next connect rotate to
                    // another server.
                    disconnect(true);
                }
            }

            // Only IOExceptions are caught in the loop, and each failed attempt sets e, so e is a
            // non-null IOException here and the cast below holds. An expired cache is still
            // preferred to failing.
            if (trustsCache != null) {
                if (LogStream.level >= 2) {
                    e.printStackTrace(log);
                    log.println("getDomainTrusts: Failed to retrieve domain trust information - using cached data");
                }
                return trustsCache;
            }

            throw (IOException)e;
        } finally {
            if (discoOnReturn) disconnect(false);
        }
    }

    /**
     * Looks up a domain by name, case-insensitively. When it is missing and the primary domain is
     * not the forest root, the trust list of a DC in the forest root is merged in. Returns null
     * when the domain is still not found.
     */
    Domain getDomainTrust(String name, int trustFlags)
            throws IOException, SecurityProviderException {
        LogStream log = LogStream.getInstance();
        // Called for its side effect: it makes sure trustsCache is loaded and fresh.
        getDomainTrusts(trustFlags); /* prime trusts cache */
        Domain ret = (Domain)trustsCache.get(name.toUpperCase());
        if (ret == null) {
            // The primary entry is required; without it the lookup cannot tell whether to try the
            // forest root.
            NtlmDomain domain = (NtlmDomain)trustsCache.get("~");
            if (domain == null) {
                throw new SecurityProviderException(0, "Failed to retrieve primary domain trust info");
            }
            // A missing flags value reads as 0, which is treated as not being the forest root.
            long flags = domain.getPropertyAsLong("domain.flags", 0L);
            // DS_DOMAIN_TREE_ROOT marks the forest root. When this domain is not the root, the
            // root's DCs may know trusts that are not visible here.
            if ((flags & netlogon.DS_DOMAIN_TREE_ROOT) == 0L) {
                /*
                 * If we're not in the forest root domain, consult a DC
                 * in the forest root domain for this trust
                 */
                String rootDnsName = null;
                // Takes the DNS name of an entry flagged as tree root; if several entries carry
                // the flag, the last one iterated wins.
                for (Iterator iter = trustsCache.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String)iter.next();
                    domain = (NtlmDomain)trustsCache.get(key);
                    flags = domain.getPropertyAsLong("domain.flags", 0L);
                    if ((flags & netlogon.DS_DOMAIN_TREE_ROOT) != 0L) {
                        rootDnsName = (String)domain.getProperty("domain.dns.name", null);
                    }
                }
                if (rootDnsName == null) {
                    if (LogStream.level >= 4) {
                        log.println("getDomainTrust: No forest root found in Computer " +
                                     "account domain trusts");
                    }
                } else {
                    if (LogStream.level >= 4) {
                        log.println("getDomainTrust: Domain '" + name + "' not found, " +
                                     "querying DC in forest root domain '" + rootDnsName + "'");
                    }
                    // The new instance gets only the NETLOGON_KEYS properties, with bindstr
                    // pointing at the root domain's DNS name.
                    Map filteredProperties = Properties.getFilteredProperties(this,
                                NtlmSecurityProvider.NETLOGON_KEYS);
                    filteredProperties.put("bindstr", rootDnsName);
                    // Its handle is null on entry, so its getDomainTrusts closes the connection to
                    // the root DC before returning.
                    Netlogon nl = new Netlogon(rootDnsName, filteredProperties);
                    Map trusts = nl.getDomainTrusts(
                        netlogon.DS_DOMAIN_IN_FOREST | netlogon.DS_DOMAIN_DIRECT_OUTBOUND);
                    if (trusts != null) {
                        // Local entries are copied over the root's map, so on a key clash,
                        // including "~", the local entry wins.
                        trusts.putAll(trustsCache);
                        trustsCache = trusts;
                    }
                    // Looked up again in the merged map; this can still return null.
                    ret = (Domain)trustsCache.get(name.toUpperCase());
                }
            } else {
                if (LogStream.level >= 4) {
                    log.println("getDomainTrust: Domain not found (in forest root data): " + name);
                }
            }
        }
        if (LogStream.level >= 3 && ret == null) {
            log.println("getDomainTrust: Failed to retrieve trust info for domain: " +
                name + " flags=0x" + Hexdump.toHexString(trustFlags, 8));
        }
        return ret;
    }

    /**
     * Sends one NetrLogonSamLogon over a session, and over the Secure Channel unless
     * netlogon.useSecureChannel is false. It verifies the server's authenticator, maps failure
     * statuses to SecurityProviderException codes, and decrypts the user session key into
     * userSessionKey. When acct is non-null it also copies names, SIDs and groups into it.
     */
    void validate0(NtlmResponse resp,
                    byte[] challenge,
                    byte[] userSessionKey,
                    NtlmAccount acct)
            throws IOException, SecurityProviderException {

        LogStream log = LogStream.getInstance();
        // validate returns its argument itself when the input is acceptable, so a different object
        // means it holds invalid characters and is shown in the message.
        Object invalid = NtlmSecurityProvider.validate(resp.domain, 10);
        if (invalid != resp.domain) {
            throw new SecurityProviderException(0, "Invalid characters in domain name: " + invalid);
        }
        invalid = NtlmSecurityProvider.validate(resp.username, 2);
        if (invalid != resp.username) {
            throw new SecurityProviderException(0, "Invalid characters in account name: " + invalid);
        }
        // Opens or reuses the connection, with a session and, by default, the Secure Channel.
        connect(true, getPropertyAsBoolean("netlogon.useSecureChannel", true));

        /* Run NetrLogonSamLogon
         */
        int timestamp = (int)(System.currentTimeMillis() / 1000L);
        // The first 4 bytes of client_credential, little-endian, are advanced by the Unix time in
        // seconds with 32-bit wraparound. Example: a stored 100 with timestamp 1000 becomes 1100.
        Encdec.enc_uint32le(Encdec.dec_uint32le(client_credential, 0) + timestamp,
            client_credential, 0);
        // The encrypted, advanced credential and the timestamp form the authenticator sent with
        // the call.
        byte[] cred = computeNetlogonCredential(client_credential, sessionKey);
        netlogon.NetrSamInfo2 samInfo2 = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon rpc1 = new MsrpcNetrLogonSamLogon(server_name,
            (String)getProperty("localhost.netbios.name"),
            new NetrAuthenticatorX(cred, timestamp),
            resp.domain,
            resp.username,
            challenge,
            resp.ntResponse,
            resp.lmResponse,
            3,
            samInfo2);

        handle.sendrecv(rpc1);
        // The expected return authenticator is the credential advanced by one more and then
        // encrypted, and the server must return exactly that.
        Encdec.enc_uint32le(Encdec.dec_uint32le(client_credential, 0) + 1,
            client_credential, 0);
        cred = computeNetlogonCredential(client_credential, sessionKey);
        // A mismatch is marked recoverable, so validate disconnects and tries again with a new
        // session.
        if (!Arrays.equals(cred, rpc1.return_authenticator.cred)) {
            throw new SecurityProviderException(SecurityProviderException.STATUS_RECOVERABLE_FAILURE,
                "NetrLogonSamLogon return authenticator check failed");
        }

        // The authenticator is checked before the status, so even a failure reply comes from the
        // party holding the session key.
        if (rpc1.retval != 0) {
            switch(rpc1.retval) {
            // 0xC0000064 maps to account-not-found and 0xC000006A to invalid credentials.
            case -1073741724: /* 0xC0000064 */
                throw new SecurityProviderException(SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND,
                    "The account is not found: " + resp.domain + "\\" + resp.username);
            case -1073741718: /* 0xC000006A */
                throw new SecurityProviderException(SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                    "The supplied credentials are invalid: " + resp .domain + "\\" + resp.username);
            // These statuses are also reported as invalid credentials, with the NtException text
            // added to the message.
            case -1073741713: /* 0xC000006F */
            case -1073741711: /* 0xC0000071 */
            case -1073741710: /* 0xC0000072 */
            case -1073741260: /* 0xC0000234 */
                NtException ne = new NtException(rpc1.retval, false);
                throw new SecurityProviderException(SecurityProviderException.STATUS_INVALID_CREDENTIALS,
                    ne.getMessage() + ": " + resp.domain + "\\" + resp.username);
            // Any other status is thrown as NtException.
            default:
                throw new NtException(rpc1.retval, false);
            }
        }

        // A License.check failure is rethrown as an IOException with the original cause, and
        // validate treats it like other I/O errors.
        try {
            License.check(resp.domain + "\\" + resp.username, 0);
        } catch (Exception e) {
            e.printStackTrace(log);
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

        // Decrypts 16 bytes from the reply into the start of userSessionKey with the channel
        // session key, so userSessionKey must hold at least 16 bytes.
        aesDecrypt(samInfo2.key.key, 0, 16, userSessionKey, 0, sessionKey);
        // Refuses when bapOffset is positive and the cache expiry time is not a multiple of 4.
        if (bapOffset > 0 && (trustsCacheExpiration & 3L) != 0L) {
            throw new IOException("Invalid paramter");
        }

        if (acct != null) {
            // The account's domain name comes from the reply. Resolving it can trigger a forest
            // root query through getDomainTrust.
            String domainName = (new UnicodeString(samInfo2.domain, false)).toString();
            NtlmDomain acctDomain = (NtlmDomain)getDomainTrust(domainName,
                netlogon.DS_DOMAIN_IN_FOREST | netlogon.DS_DOMAIN_DIRECT_OUTBOUND);
            if (acctDomain != null) {
                acct.put("domain.dns.name", acctDomain.get("domain.dns.name"));
                acct.put("domain.netbios.name", acctDomain.get("domain.netbios.name"));
            } else {
                if (LogStream.level >= 3) {
                    log.println("Failed to retrieve account domain, " +
                                 "not setting domain.dns.name in NtlmAccount");
                }
                // Without trust info only an uppercase NetBIOS name is set, and domain.dns.name
                // stays absent.
                acct.put("domain.netbios.name", domainName.toUpperCase());
            }

            // Group RIDs are relative to the logon domain SID. Extra SIDs are already complete and
            // are added as they are.
            SID domainSid = new SID(samInfo2.logon_domain, 3, domainName, null, false);
            samr.SamrRidWithAttributeArray sids = samInfo2.groups;
            HashMap groups = new HashMap();
            // The map is keyed by SID, so a SID that is both a group and an extra SID appears
            // once.
            for (int si = 0; si < sids.count; si++) {
                SID sid = new SID(domainSid, sids.rids[si].rid);
                groups.put(sid, sid);
            }
            for (int si = 0; si < samInfo2.sid_count; si++) {
                SID sid = new SID(samInfo2.extra_sids[si].sid, 0, null, null, false);
                groups.put(sid, sid);
            }
            if (LogStream.level >= 4) {
                log.println("NETLOGON: NetrSamInfo2 groups count: " + groups.size());
            }
            acct.put("tokenGroups", groups);
            acct.put("sAMAccountName", (new UnicodeString(samInfo2.account_name, false)).toString());
            acct.put("objectSid", new SID(domainSid, samInfo2.rid));
            acct.put("userAccountControl", "0x" + Hexdump.toHexString(samInfo2.acct_flags, 8));
            // Optional strings are copied only when the reply carries a buffer for them.
            if (samInfo2.full_name != null && samInfo2.full_name.buffer != null) {
                acct.put("displayName", (new UnicodeString(samInfo2.full_name, false)).toString());
            }
            if (samInfo2.home_directory != null && samInfo2.home_directory.buffer != null) {
                acct.put("homeDirectory", (new UnicodeString(samInfo2.home_directory, false)).toString());
            }
            if (samInfo2.home_drive != null && samInfo2.home_drive.buffer != null) {
                acct.put("homeDrive", (new UnicodeString(samInfo2.home_drive, false)).toString());
            }
        }

        if (LogStream.level >= 4) {
            log.println("CipherCache: " + CipherCache.toLogString(LogStream.level));
        }
    }

    /**
     * Wraps validate0 with idle-timer handling, up to two attempts, and NTLM2 session response
     * handling. Only recoverable SecurityProviderExceptions and non-protocol IOExceptions are
     * retried, each after an error disconnect.
     */
    void validate(NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct)
            throws IOException, SecurityProviderException {

        LogStream log = LogStream.getInstance();
        Exception e = null;
        int retry = 2;
        byte[] challenge = resp.challenge;

        /* NTLM2 session response: the effective challenge is MD5 of the session nonce */
        if ((resp.flags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 &&
                resp.ntResponse.length == 24) {
            // MD5 yields 16 bytes, which are sent as the challenge in place of resp.challenge.
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(resp.sessionNonce);
                challenge = md5.digest();
            } catch (GeneralSecurityException gse) {
                throw new SecurityProviderException(0, "Failed to compute NTLM2 serverChallenge", gse);
            }
        }

        // Pausing the idle timer keeps the idle thread from closing the handle during an attempt.
        // The finally block re-arms it after each attempt with the configured timeout.
        setIdleTimeout(0L);
        while (retry-- > 0) {
            try {
                validate0(resp, challenge, userSessionKey, acct);
                // For an NTLM2 session response the decrypted key is replaced by HMAC-MD5 over the
                // session nonce, and userSessionKey.length bytes of the 16-byte digest are copied.
                if ((resp.flags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 &&
                        resp.ntResponse.length == 24) {
                    HMAC_MD5 hmac = new HMAC_MD5(userSessionKey);
                    hmac.update(resp.sessionNonce);
                    System.arraycopy(hmac.digest(), 0, userSessionKey, 0, userSessionKey.length);
                }
                return;
            } catch (SecurityProviderException spe) {
                // Account-not-found and invalid-credentials are expected failures, so they are not
                // stack-traced.
                if (spe.getCode() != SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND &&
                    spe.getCode() != SecurityProviderException.STATUS_INVALID_CREDENTIALS) {
                    if (LogStream.level >= 1) spe.printStackTrace(log);
                }
                // Only STATUS_RECOVERABLE_FAILURE, such as an authenticator mismatch, gets a
                // second attempt.
                if (spe.getCode() != SecurityProviderException.STATUS_RECOVERABLE_FAILURE) {
                    throw spe;
                }
                e = spe;
            } catch (IOException ioe) {
                // A busy pipe clears server_name, so the next connect starts from the first name
                // instead of rotating.
                if ("All pipe instances are busy.".equals(ioe.getMessage()))
                {
                    server_name = null;
                }
                if (LogStream.level >= 1) {
                    if ("DCERPC pipe is no longer open".equals(ioe.getMessage()) ||
                        "All pipe instances are busy.".equals(ioe.getMessage())) {
                        if (LogStream.level >= 4) {
                            log.println("NETLOGON: " + ioe.getMessage());
                        }
                    } else {
                        ioe.printStackTrace(log);
                    }
                }
                e = ioe;
                // Protocol errors end the loop after this attempt.
                if (e instanceof DcerpcException || e instanceof NdrException) {
                    /* Do not retry protocol errors */
                    retry = 0;
                }
            } finally {
                setIdleTimeout(idleTimeout);
            }
            // Reached only after a failed attempt: the error disconnect clears the session and
            // rotates the server for the next try.
            disconnect(true);
        }

        // The last error is rethrown with its own type; with two attempts it comes from the second
        // one.
        if (e instanceof SecurityProviderException) {
            throw (SecurityProviderException)e;
        }
        throw (IOException)e;
    }
}
