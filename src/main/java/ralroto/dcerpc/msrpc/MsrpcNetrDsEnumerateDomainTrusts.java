package ralroto.dcerpc.msrpc;

/**
 * DsrEnumerateDomainTrusts with the given DS_DOMAIN_* flags; domains holds the reply.
 */
public class MsrpcNetrDsEnumerateDomainTrusts extends netlogon.NetrDsEnumerateDomainTrusts {

    public MsrpcNetrDsEnumerateDomainTrusts(String serverName, int flags) {
        super(serverName, flags, new netlogon.NetrTrustedDomainArray());
    }
}
