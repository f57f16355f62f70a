package ralroto.dcerpc;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ImpersonationLevel;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.NamedPipe;
import com.hierynomus.smbj.share.PipeShare;

import ralroto.security.SecurityPrincipal;

/**
 * ncacn_np: PDUs over an SMB2 named pipe (smbj) on port 445, share IPC$, opened as the service
 * account (service.acctname, service.password). Bytes read are kept until a whole fragment is in.
 */
class DcerpcPipeHandle extends DcerpcHandle {

    Map properties;
    SMBClient client = null;
    NamedPipe pipe = null;
    byte[] data = new byte[0];

    DcerpcPipeHandle(DcerpcBinding binding, Map properties) {
        this.binding = binding;
        this.properties = properties;
    }

    void connect() throws IOException {
        if (pipe != null) return;
        SecurityPrincipal acct = new SecurityPrincipal((String)properties.get("service.acctname"));
        char[] password = ((String)properties.get("service.password")).toCharArray();
        client = new SMBClient();
        try {
            AuthenticationContext auth =
                new AuthenticationContext(acct.getUsername(), password, acct.getDomain());
            PipeShare share =
                (PipeShare)client.connect(binding.server).authenticate(auth).connectShare("IPC$");
            pipe = share.open(binding.name, SMB2ImpersonationLevel.Impersonation,
                EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE), null, null,
                SMB2CreateDisposition.FILE_OPEN, null);
        } catch (SMBRuntimeException | IOException e) {
            close();
            throw e instanceof IOException ? (IOException)e : new IOException(e.getMessage(), e);
        }
    }

    void send(byte[] buf, int len) throws IOException {
        if (pipe == null) throw new DcerpcException("DCERPC handle is not bound");
        pipe.write(buf, 0, len);
    }

    byte[] receive() throws IOException {
        if (pipe == null) throw new DcerpcException("DCERPC handle is not bound");
        for (;;) {
            if (data.length >= 16) {
                int fragLength = fragLength(data);
                if (data.length >= fragLength) {
                    byte[] pdu = Arrays.copyOf(data, fragLength);
                    data = Arrays.copyOfRange(data, fragLength, data.length);
                    return pdu;
                }
            }
            byte[] buf = new byte[max_recv];
            int n = pipe.read(buf);
            if (n <= 0) throw new IOException("DCERPC pipe is no longer open");
            byte[] d = Arrays.copyOf(data, data.length + n);
            System.arraycopy(buf, 0, d, data.length, n);
            data = d;
        }
    }

    public synchronized void close() throws IOException {
        if (client != null) {
            SMBClient c = client;
            client = null;
            pipe = null;
            data = new byte[0];
            c.close();
        }
    }
}
