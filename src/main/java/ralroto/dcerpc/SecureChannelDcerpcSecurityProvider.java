package ralroto.dcerpc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Netlogon secure channel as a DCE/RPC security provider (auth type 68, MS-NRPC 3.3) with AES:
 * the bind carries an NL_AUTH_MESSAGE naming the domain and computer, and each PDU's stub is signed
 * with HMAC-SHA256 and, unless netlogon.useSealing is "false", sealed with AES-128-CFB8, in an
 * NL_AUTH_SHA2_SIGNATURE (MS-NRPC 2.2.1.3.3, 3.3.4.2). One sequence number counts the messages
 * both ways; a client's outgoing numbers carry the 0x80 flag.
 *
 * Properties: sessionKey (byte[16]), domain.netbios.name, localhost.netbios.name, domain.dns.name
 * (optional), netlogon.useSealing.
 */
public class SecureChannelDcerpcSecurityProvider {

    static final int AUTH_TYPE = 68;
    static final int SIGNATURE_LENGTH = 56;
    static final SecureRandom RANDOM = new SecureRandom();

    byte[] sessionKey;
    byte[] sealKey;
    String domainName;
    String hostName;
    String dnsDomainName;
    boolean sealing;
    boolean initiator = true;
    long seq = 0L;

    public SecureChannelDcerpcSecurityProvider(Map properties) {
        sessionKey = (byte[])properties.get("sessionKey");
        domainName = (String)properties.get("domain.netbios.name");
        hostName = (String)properties.get("localhost.netbios.name");
        dnsDomainName = (String)properties.get("domain.dns.name");
        sealing = !"false".equals(String.valueOf(properties.get("netlogon.useSealing")));
        sealKey = new byte[sessionKey.length];
        for (int i = 0; i < sealKey.length; i++) sealKey[i] = (byte)(sessionKey[i] ^ 0xF0);
    }

    /**
     * 6 (packet privacy) when sealing, else 5 (packet integrity).
     */
    int getAuthLevel() {
        return sealing ? 6 : 5;
    }

    /**
     * NL_AUTH_MESSAGE negotiate request: NetBIOS domain and computer names as OEM strings, then the
     * DNS domain name in RFC 1035 label form when known.
     */
    byte[] getBindToken() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int flags = dnsDomainName != null ? 7 : 3;
        out.write(new byte[] { 0, 0, 0, 0, (byte)flags, 0, 0, 0 }, 0, 8);
        out.writeBytes(domainName.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0);
        out.writeBytes(hostName.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0);
        if (dnsDomainName != null) {
            for (String label : dnsDomainName.split("\\.")) {
                byte[] b = label.getBytes(StandardCharsets.UTF_8);
                out.write(b.length);
                out.writeBytes(b);
            }
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * SequenceNumber: low and high 32 bits big-endian, bit 0x80 of byte 4 set by the client.
     */
    static byte[] seqBytes(long seq, boolean fromClient) {
        byte[] b = new byte[8];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte)(seq >> (24 - 8 * i));
            b[4 + i] = (byte)(seq >> (56 - 8 * i));
        }
        if (fromClient) b[4] |= (byte)0x80;
        return b;
    }

    static Cipher aes(int mode, byte[] key, byte[] iv8) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        System.arraycopy(iv8, 0, iv, 0, 8);
        System.arraycopy(iv8, 0, iv, 8, 8);
        Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    byte[] checksum(byte[] sig, byte[] confounder, byte[] data, int off, int len)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
        mac.update(sig, 0, 8);
        if (sealing) mac.update(confounder);
        mac.update(data, off, len);
        byte[] cks = new byte[8];
        System.arraycopy(mac.doFinal(), 0, cks, 0, 8);
        return cks;
    }

    void header(byte[] sig, int si) {
        byte[] h = { 0x13, 0, (byte)(sealing ? 0x1A : 0xFF), (byte)(sealing ? 0 : 0xFF),
                     (byte)0xFF, (byte)0xFF, 0, 0 };
        System.arraycopy(h, 0, sig, si, 8);
    }

    /**
     * Signs (and seals in place) data[off, off+len) and writes the 56-byte token at sig[si].
     */
    synchronized void wrap(byte[] data, int off, int len, byte[] sig, int si) throws DcerpcException {
        try {
            byte[] seqNum = seqBytes(seq++, initiator);
            byte[] token = new byte[SIGNATURE_LENGTH];
            header(token, 0);
            byte[] confounder = new byte[8];
            if (sealing) RANDOM.nextBytes(confounder);
            byte[] cks = checksum(token, confounder, data, off, len);
            if (sealing) {
                Cipher c = aes(Cipher.ENCRYPT_MODE, sealKey, seqNum);
                confounder = c.update(confounder);
                c.doFinal(data, off, len, data, off);
                System.arraycopy(confounder, 0, token, 24, 8);
            }
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, sessionKey, cks).doFinal(seqNum), 0, token, 8, 8);
            System.arraycopy(cks, 0, token, 16, 8);
            System.arraycopy(token, 0, sig, si, SIGNATURE_LENGTH);
        } catch (GeneralSecurityException gse) {
            DcerpcException de = new DcerpcException("Secure Channel: " + gse);
            de.initCause(gse);
            throw de;
        }
    }

    /**
     * Verifies the token at sig[si] against the expected sequence number and unseals
     * data[off, off+len) in place.
     */
    synchronized void unwrap(byte[] data, int off, int len, byte[] sig, int si) throws DcerpcException {
        byte[] h = new byte[8];
        header(h, 0);
        for (int i = 0; i < 6; i++) {
            if (sig[si + i] != h[i]) throw new DcerpcException("Secure Channel: SEC_E_MESSAGE_ALTERED");
        }
        try {
            byte[] cks = new byte[8];
            System.arraycopy(sig, si + 16, cks, 0, 8);
            byte[] seqNum = aes(Cipher.DECRYPT_MODE, sessionKey, cks).doFinal(sig, si + 8, 8);
            if (!MessageDigest.isEqual(seqNum, seqBytes(seq, !initiator))) {
                throw new DcerpcException("Secure Channel: SEC_E_OUT_OF_SEQUENCE");
            }
            byte[] confounder = new byte[8];
            if (sealing) {
                Cipher c = aes(Cipher.DECRYPT_MODE, sealKey, seqNum);
                confounder = c.update(sig, si + 24, 8);
                c.doFinal(data, off, len, data, off);
            }
            if (!MessageDigest.isEqual(cks, checksum(h, confounder, data, off, len))) {
                throw new DcerpcException("Secure Channel: SEC_E_MESSAGE_ALTERED");
            }
            seq++;
        } catch (GeneralSecurityException gse) {
            DcerpcException de = new DcerpcException("Secure Channel: " + gse);
            de.initCause(gse);
            throw de;
        }
    }
}
