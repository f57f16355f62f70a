package ralroto.dcerpc.msrpc;

/**
 * NetrServerAuthenticate2 for a computer account (WorkstationSecureChannel, 2); server_credential
 * and negotiate_flags hold the reply.
 */
public class MsrpcNetrServerAuthenticate2 extends netlogon.NetrServerAuthenticate2 {

    public MsrpcNetrServerAuthenticate2(String serverName, String accountName, String computerName,
                byte[] clientCredential, int negotiateFlags) {
        super(serverName, accountName, (short)2, computerName, clientCredential, null, negotiateFlags);
    }
}
