package ralroto.dcerpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;

/**
 * Connection-oriented DCE/RPC (C706 chapter 12, MS-RPCE 2.2.2) over a transport supplied by a
 * subclass: bind / bind_ack for the binding's interface with NDR 2.0, then request / response
 * with fragmentation, faults thrown as DcerpcException. With a security provider installed the
 * bind carries its token and every fragment's stub is padded to 16 bytes, followed by a
 * sec_trailer and the provider's signature.
 */
public abstract class DcerpcHandle {

    static final byte[] NDR_SYNTAX = DcerpcBinding.encodeUuid("8a885d04-1ceb-11c9-9fe8-08002b104860");

    static final int PTYPE_REQUEST = 0;
    static final int PTYPE_RESPONSE = 2;
    static final int PTYPE_FAULT = 3;
    static final int PTYPE_BIND = 11;
    static final int PTYPE_BIND_ACK = 12;
    static final int PTYPE_BIND_NAK = 13;
    static final int FLAGS_FIRST_LAST = 3;
    static final int FLAG_LAST_FRAG = 2;
    static final int MAX_STUB = 0x100000;

    /**
     * ncacn_ip_tcp, or ncacn_np (msrpc.useNamedPipe) over an SMB named pipe opened as the service
     * account in properties.
     */
    public static DcerpcHandle getHandle(Map properties, String url) throws IOException {
        DcerpcBinding binding = DcerpcBinding.parse(url);
        if (binding.proto.equals("ncacn_ip_tcp")) {
            return new DcerpcTcpHandle(binding, 0);
        }
        if (binding.proto.equals("ncacn_np")) return new DcerpcPipeHandle(binding, properties);
        throw new DcerpcException("Unsupported DCERPC protocol: " + binding.proto);
    }

    /* The frag_length of a PDU's 16-byte header, after checking its version and data representation. */
    static int fragLength(byte[] hdr) throws DcerpcException {
        int fragLength = (hdr[8] & 0xFF) | (hdr[9] & 0xFF) << 8;
        if (hdr[0] != 5 || (hdr[4] & 0xF0) != 0x10 || fragLength < 16) {
            throw new DcerpcException("Invalid DCERPC PDU header");
        }
        return fragLength;
    }

    DcerpcBinding binding;
    int max_xmit = 4280;
    int max_recv = 4280;
    int call_id = 0;
    SecureChannelDcerpcSecurityProvider securityProvider = null;

    /* The transport: connect (if not yet), send one PDU, receive one whole fragment. */
    abstract void connect() throws IOException;
    abstract void send(byte[] buf, int len) throws IOException;
    abstract byte[] receive() throws IOException;
    public abstract void close() throws IOException;

    public void setDcerpcSecurityProvider(SecureChannelDcerpcSecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    NdrBuffer header(byte[] buf, int ptype, int flags, int authLength) {
        NdrBuffer nb = new NdrBuffer(buf, 0);
        nb.enc_ndr_small(5);       /* rpc_vers 5.0 */
        nb.enc_ndr_small(0);
        nb.enc_ndr_small(ptype);
        nb.enc_ndr_small(flags);
        nb.enc_ndr_long(0x10);     /* data representation: little-endian, ASCII, IEEE */
        nb.enc_ndr_short(0);       /* frag_length, set by transmit */
        nb.enc_ndr_short(authLength);
        nb.enc_ndr_long(call_id);
        return nb;
    }

    void trailer(NdrBuffer nb, int padLength) {
        nb.enc_ndr_small(SecureChannelDcerpcSecurityProvider.AUTH_TYPE);
        nb.enc_ndr_small(securityProvider.getAuthLevel());
        nb.enc_ndr_small(padLength);
        nb.enc_ndr_small(0);
        nb.enc_ndr_long(0);        /* auth_context_id */
    }

    void transmit(byte[] buf, int len) throws IOException {
        buf[8] = (byte)len;
        buf[9] = (byte)(len >> 8);
        send(buf, len);
    }

    public synchronized void bind() throws IOException {
        connect();
        byte[] token = securityProvider == null ? null : securityProvider.getBindToken();
        byte[] buf = new byte[128 + (token == null ? 0 : token.length)];
        call_id++;
        NdrBuffer nb = header(buf, PTYPE_BIND, FLAGS_FIRST_LAST, token == null ? 0 : token.length);
        nb.enc_ndr_short(max_xmit);
        nb.enc_ndr_short(max_recv);
        nb.enc_ndr_long(0);        /* assoc_group_id */
        nb.enc_ndr_long(1);        /* one presentation context (n_context_elem and padding) */
        nb.enc_ndr_short(0);       /* p_cont_id */
        nb.enc_ndr_short(1);       /* one transfer syntax */
        System.arraycopy(binding.uuid, 0, buf, nb.index, 16);
        nb.advance(16);
        nb.enc_ndr_short(binding.major);
        nb.enc_ndr_short(binding.minor);
        System.arraycopy(NDR_SYNTAX, 0, buf, nb.index, 16);
        nb.advance(16);
        nb.enc_ndr_long(2);
        if (token != null) {
            trailer(nb, 0);
            System.arraycopy(token, 0, buf, nb.index, token.length);
            nb.advance(token.length);
        }
        transmit(buf, nb.index);

        byte[] rsp = receive();
        NdrBuffer rb = new NdrBuffer(rsp, 0);
        rb.index = 16;
        if (rsp[2] == PTYPE_BIND_NAK) {
            throw new DcerpcException("DCERPC bind rejected: reason " + rb.dec_ndr_short());
        }
        if (rsp[2] != PTYPE_BIND_ACK) {
            throw new DcerpcException("Unexpected DCERPC PDU type: " + rsp[2]);
        }
        rb.dec_ndr_short();                 /* server max_xmit_frag */
        int serverRecv = rb.dec_ndr_short();
        rb.dec_ndr_long();
        rb.advance(rb.dec_ndr_short());     /* secondary address */
        rb.align(4);
        rb.advance(4);                      /* n_results and padding */
        int result = rb.dec_ndr_short();
        int reason = rb.dec_ndr_short();
        if (result != 0) {
            throw new DcerpcException("DCERPC bind to " + binding.name +
                " rejected: result " + result + " reason " + reason);
        }
        if (token != null && (rsp[10] | rsp[11]) == 0) {
            throw new DcerpcException("DCERPC bind_ack carries no security verifier");
        }
        if (serverRecv < max_xmit) max_xmit = serverRecv;
    }

    /**
     * Sends msg as one or more request fragments and decodes the reassembled response stub into it.
     */
    public synchronized void sendrecv(DcerpcMessage msg) throws IOException {
        byte[] stub = new byte[4096];
        NdrBuffer sb;
        for (;;) {
            sb = new NdrBuffer(stub, 0);
            try {
                msg.encode_in(sb);
                break;
            } catch (IndexOutOfBoundsException ioobe) {
                if (stub.length >= MAX_STUB) throw new NdrException("DCERPC request too large");
                stub = new byte[stub.length * 4];
            }
        }
        int len = sb.getLength();
        int sigLen = securityProvider == null ? 0 : SecureChannelDcerpcSecurityProvider.SIGNATURE_LENGTH;
        int maxData = (max_xmit - 24 - (securityProvider == null ? 0 : 8 + sigLen)) & ~15;
        call_id++;

        int off = 0;
        do {
            int n = Math.min(len - off, maxData);
            int flags = (off == 0 ? 1 : 0) | (off + n == len ? FLAG_LAST_FRAG : 0);
            byte[] buf = new byte[24 + n + 15 + 8 + sigLen];
            NdrBuffer nb = header(buf, PTYPE_REQUEST, flags, sigLen);
            nb.enc_ndr_long(len - off);        /* alloc_hint */
            nb.enc_ndr_short(0);               /* p_cont_id */
            nb.enc_ndr_short(msg.getOpnum());
            System.arraycopy(stub, off, buf, 24, n);
            nb.advance(n);
            if (securityProvider != null) {
                int pad = (16 - n % 16) % 16;
                nb.advance(pad);
                trailer(nb, pad);
                securityProvider.wrap(buf, 24, n + pad, buf, nb.index);
                nb.advance(sigLen);
            }
            transmit(buf, nb.index);
            off += n;
        } while (off < len);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int flags;
        do {
            byte[] rsp = receive();
            NdrBuffer rb = new NdrBuffer(rsp, 0);
            rb.index = 8;
            int fragLength = rb.dec_ndr_short();
            int authLength = rb.dec_ndr_short();
            flags = rsp[3];
            if (rsp[2] == PTYPE_FAULT) {
                rb.index = 24;
                throw new DcerpcException(rb.dec_ndr_long());
            }
            if (rsp[2] != PTYPE_RESPONSE || fragLength < 24) {
                throw new DcerpcException("Unexpected DCERPC PDU type: " + rsp[2]);
            }
            int end = fragLength;
            if (securityProvider != null) {
                int t = fragLength - authLength - 8;
                if (authLength < sigLen || t < 24 || (rsp[t + 2] & 0xFF) > t - 24) {
                    throw new DcerpcException("DCERPC response has no valid security verifier");
                }
                securityProvider.unwrap(rsp, 24, t - 24, rsp, t + 8);
                end = t - (rsp[t + 2] & 0xFF);
            }
            out.write(rsp, 24, end - 24);
            if (out.size() > MAX_STUB) throw new DcerpcException("DCERPC response too large");
        } while ((flags & FLAG_LAST_FRAG) == 0);

        try {
            msg.decode_out(new NdrBuffer(out.toByteArray(), 0));
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            throw new NdrException("Malformed NDR data in response to opnum " + msg.getOpnum());
        }
    }
}
