package ralroto.dcerpc.msrpc;

/**
 * A Netlogon authenticator made from its credential and timestamp.
 */
public class NetrAuthenticatorX extends netlogon.NetrAuthenticator {

    public NetrAuthenticatorX(byte[] cred, int timestamp) {
        this.cred = cred;
        this.timestamp = timestamp;
    }
}
