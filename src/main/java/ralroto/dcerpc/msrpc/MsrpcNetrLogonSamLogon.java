package ralroto.dcerpc.msrpc;

import ralroto.dcerpc.UnicodeString;

/**
 * NetrLogonSamLogon of a network logon (level 2): the NTLM challenge and responses of
 * domain\\username, validated into info at validationLevel; return_authenticator holds the
 * server's authenticator.
 */
public class MsrpcNetrLogonSamLogon extends netlogon.NetrLogonSamLogon {

    /* MSV1_0_ALLOW_SERVER_TRUST_ACCOUNT | MSV1_0_ALLOW_WORKSTATION_TRUST_ACCOUNT */
    static final int PARAMETER_CONTROL = 0x820;

    public MsrpcNetrLogonSamLogon(String serverName, String computerName,
                netlogon.NetrAuthenticator authenticator, String domain, String username,
                byte[] challenge, byte[] ntResponse, byte[] lmResponse,
                int validationLevel, netlogon.NetrSamInfo2 info) {
        super(serverName, computerName, authenticator, new NetrAuthenticatorX(new byte[8], 0),
                (short)2, null, (short)validationLevel, info, (byte)0);
        netlogon.NetrNetworkInfo ni = new netlogon.NetrNetworkInfo();
        ni.identity_info = new netlogon.NetrIdentityInfo();
        ni.identity_info.domain_name = new UnicodeString(domain, false);
        ni.identity_info.parameter_control = PARAMETER_CONTROL;
        ni.identity_info.account_name = new UnicodeString(username, false);
        ni.identity_info.workstation = new UnicodeString("", false);
        ni.challenge = challenge;
        ni.nt = response(ntResponse);
        ni.lm = response(lmResponse);
        logon = ni;
    }

    static netlogon.NetrChallengeResponse response(byte[] data) {
        netlogon.NetrChallengeResponse r = new netlogon.NetrChallengeResponse();
        if (data != null) {
            r.length = r.maximum_length = (short)data.length;
            r.data = data;
        }
        return r;
    }
}
