package ralroto.dcerpc.msrpc;

/**
 * NetrServerReqChallenge: sends the client challenge; server_challenge holds the reply.
 */
public class MsrpcNetrServerReqChallenge extends netlogon.NetrServerReqChallenge {

    public MsrpcNetrServerReqChallenge(String serverName, String computerName, byte[] clientChallenge) {
        super(serverName, computerName, clientChallenge, null);
    }
}
