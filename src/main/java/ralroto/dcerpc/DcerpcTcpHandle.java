package ralroto.dcerpc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;

/**
 * ncacn_ip_tcp: PDUs straight over a TCP connection. A port of 0 is looked up with the endpoint
 * mapper (ept_map on port 135) for the binding's interface.
 */
class DcerpcTcpHandle extends DcerpcHandle {

    static final int EPM_PORT = 135;
    static final int TIMEOUT = 30000;

    int port;
    Socket socket = null;
    DataInputStream in;
    OutputStream out;

    DcerpcTcpHandle(DcerpcBinding binding, int port) {
        this.binding = binding;
        this.port = port;
    }

    void connect() throws IOException {
        if (socket != null) return;
        if (port == 0) port = mapPort(binding);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(binding.server, port), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        } catch (IOException ioe) {
            s.close();
            throw ioe;
        }
        socket = s;
    }

    void send(byte[] buf, int len) throws IOException {
        if (socket == null) throw new DcerpcException("DCERPC handle is not bound");
        out.write(buf, 0, len);
        out.flush();
    }

    byte[] receive() throws IOException {
        if (socket == null) throw new DcerpcException("DCERPC handle is not bound");
        byte[] hdr = new byte[16];
        try {
            in.readFully(hdr);
        } catch (EOFException eofe) {
            throw new IOException("DCERPC pipe is no longer open");
        }
        int fragLength = fragLength(hdr);
        byte[] pdu = new byte[fragLength];
        System.arraycopy(hdr, 0, pdu, 0, 16);
        in.readFully(pdu, 16, fragLength - 16);
        return pdu;
    }

    public synchronized void close() throws IOException {
        if (socket != null) {
            Socket s = socket;
            socket = null;
            s.close();
        }
    }

    /**
     * Asks the endpoint mapper on the same host for the TCP port of the binding's interface.
     */
    static int mapPort(DcerpcBinding binding) throws IOException {
        DcerpcTcpHandle epm = new DcerpcTcpHandle(
            new DcerpcBinding("ncacn_ip_tcp", binding.server, "epmapper"), EPM_PORT);
        try {
            epm.bind();
            EptMap map = new EptMap(binding);
            epm.sendrecv(map);
            if (map.status != 0) throw new DcerpcException(map.status);
            if (map.port == 0) {
                throw new DcerpcException("Endpoint mapper has no TCP port for " + binding.name);
            }
            return map.port;
        } finally {
            epm.close();
        }
    }

    /**
     * ept_map (opnum 3): the request carries a protocol tower (C706 appendix L) for the interface
     * over NDR, connection-oriented RPC, TCP port 0 and IP 0.0.0.0; the towers returned give the
     * port in the TCP floor.
     */
    static class EptMap extends DcerpcMessage {
        DcerpcBinding binding;
        int port = 0;
        int status;

        EptMap(DcerpcBinding binding) {
            this.binding = binding;
        }

        public int getOpnum() { return 3; }

        static int floor(byte[] t, int i, byte[] lhs, int rhsLength, int rhs) {
            t[i++] = (byte)lhs.length;
            t[i++] = 0;
            System.arraycopy(lhs, 0, t, i, lhs.length);
            i += lhs.length;
            t[i++] = (byte)rhsLength;
            t[i++] = 0;
            t[i] = (byte)rhs;
            t[i + 1] = (byte)(rhs >> 8);
            return i + rhsLength;
        }
        static byte[] syntax(byte[] uuid, int major) {
            byte[] lhs = new byte[19];
            lhs[0] = 0x0d;
            System.arraycopy(uuid, 0, lhs, 1, 16);
            lhs[17] = (byte)major;
            lhs[18] = (byte)(major >> 8);
            return lhs;
        }

        public void encode_in(NdrBuffer dst) throws NdrException {
            byte[] tower = new byte[75];
            tower[0] = 5;                  /* floor count */
            int i = floor(tower, 2, syntax(binding.uuid, binding.major), 2, binding.minor);
            i = floor(tower, i, syntax(DcerpcHandle.NDR_SYNTAX, 2), 2, 0);
            i = floor(tower, i, new byte[] { 0x0b }, 2, 0);   /* RPC connection-oriented */
            i = floor(tower, i, new byte[] { 0x07 }, 2, 0);   /* TCP port */
            floor(tower, i, new byte[] { 0x09 }, 4, 0);       /* IP address */

            dst.enc_ndr_referent(this, 1);  /* object: nil UUID */
            dst.advance(16);
            dst.enc_ndr_referent(tower, 1);
            dst.enc_ndr_long(tower.length); /* conformance */
            dst.enc_ndr_long(tower.length);
            for (int ti = 0; ti < tower.length; ti++) dst.enc_ndr_small(tower[ti]);
            for (int hi = 0; hi < 5; hi++) dst.enc_ndr_long(0);  /* entry_handle */
            dst.enc_ndr_long(1);            /* max_towers */
        }

        public void decode_out(NdrBuffer src) throws NdrException {
            src.advance(20);                /* entry_handle */
            src.dec_ndr_long();             /* num_towers */
            src.dec_ndr_long();
            src.dec_ndr_long();
            int count = src.dec_ndr_long();
            if (count < 0 || count > 0xFF) throw new NdrException("invalid array conformance");
            int[] ptrs = new int[count];
            for (int ti = 0; ti < count; ti++) ptrs[ti] = src.dec_ndr_long();
            for (int ti = 0; ti < count; ti++) {
                if (ptrs[ti] == 0) continue;
                src.dec_ndr_long();
                int len = src.dec_ndr_long();
                if (port == 0) port = towerPort(src.buf, src.index, len);
                src.advance(len);
            }
            status = src.dec_ndr_long();
        }

        static int towerPort(byte[] t, int i, int len) {
            int end = i + len;
            int floors = (t[i] & 0xFF) | (t[i + 1] & 0xFF) << 8;
            i += 2;
            for (int fi = 0; fi < floors && i + 2 <= end; fi++) {
                int lhsLength = (t[i] & 0xFF) | (t[i + 1] & 0xFF) << 8;
                int lhs = i + 2;
                i = lhs + lhsLength;
                int rhsLength = (t[i] & 0xFF) | (t[i + 1] & 0xFF) << 8;
                if (lhsLength == 1 && t[lhs] == 0x07 && rhsLength == 2) {
                    return (t[i + 2] & 0xFF) << 8 | (t[i + 3] & 0xFF);
                }
                i += 2 + rhsLength;
            }
            return 0;
        }
    }
}
