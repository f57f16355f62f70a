package ralroto.dcerpc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ralroto.dcerpc.msrpc.MsrpcNetrDsEnumerateDomainTrusts;
import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.netlogon;
import ralroto.testbed.Samba;
import ralroto.util.SID;

class DcerpcTest
{
  static final String BINDING = "ncacn_ip_tcp:" + Samba.HOST + "[netlogon]";

  @BeforeAll
  static void start()
  {
    Samba.start();
    DcerpcBinding.addInterface( "netlogon", netlogon.getSyntax() );
  }

  @Test
  void netlogonCallsThroughEndpointMapper() throws Exception
  {
    DcerpcHandle h = DcerpcHandle.getHandle( new HashMap(), BINDING );
    try {
      h.bind();
      int port = ((DcerpcTcpHandle)h).port;
      assertTrue( port > 1024, "netlogon port from the endpoint mapper: " + port );

      MsrpcNetrDsEnumerateDomainTrusts trusts = new MsrpcNetrDsEnumerateDomainTrusts( Samba.DC, 3 );
      h.sendrecv( trusts );
      assertEquals( 0, trusts.retval );
      assertEquals( 1, trusts.domains.domain_count );
      netlogon.NetrDomainTrust d = trusts.domains.domains[0];
      assertEquals( Samba.DOMAIN, d.netbios_domain_name );
      assertEquals( Samba.DNS_DOMAIN, d.dns_domain_name );
      assertEquals( netlogon.DS_DOMAIN_PRIMARY, d.flags & netlogon.DS_DOMAIN_PRIMARY );
      SID sid = new SID( d.domain_sid, 3, d.netbios_domain_name, null, false );
      assertTrue( sid.toString().matches( "S-1-5-21-\\d+-\\d+-\\d+" ), sid.toString() );

      // the same call again in 32-byte request fragments
      h.max_xmit = 64;
      MsrpcNetrServerReqChallenge chal = new MsrpcNetrServerReqChallenge( Samba.DC, "WEBSVC", new byte[8] );
      h.sendrecv( chal );
      assertEquals( 0, chal.retval );
      assertFalse( Arrays.equals( new byte[8], chal.server_challenge ) );
    } finally {
      h.close();
    }
  }

  @Test
  void faultsAndBadBindingsAreDcerpcExceptions() throws Exception
  {
    DcerpcHandle h = DcerpcHandle.getHandle( new HashMap(), BINDING );
    try {
      h.bind();
      MsrpcNetrServerReqChallenge unknown = new MsrpcNetrServerReqChallenge( null, "WEBSVC", new byte[8] ) {
        public int getOpnum() { return 0xFF; }
      };
      DcerpcException de = assertThrows( DcerpcException.class, () -> h.sendrecv( unknown ) );
      assertEquals( 0x1c010002, de.getErrorCode() );
    } finally {
      h.close();
    }
    for( String bad : new String[] { "ncacn_ip_tcp:127.0.0.1", "ncacn_ip_tcp:[netlogon]", "ncacn_ip_tcp:127.0.0.1[nosuchif]", "ncadg_ip_udp:127.0.0.1[netlogon]" } ) {
      assertThrows( DcerpcException.class, () -> DcerpcHandle.getHandle( new HashMap(), bad ), bad );
    }
  }

  @Test
  void secureChannelSignsAndSealsBothWays() throws Exception
  {
    for( boolean sealing : new boolean[] { true, false } ) {
      Map props = new HashMap();
      props.put( "sessionKey", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 } );
      props.put( "domain.netbios.name", Samba.DOMAIN );
      props.put( "localhost.netbios.name", "WEBSVC" );
      if( !sealing ) props.put( "netlogon.useSealing", "false" );
      SecureChannelDcerpcSecurityProvider client = new SecureChannelDcerpcSecurityProvider( props );
      SecureChannelDcerpcSecurityProvider server = new SecureChannelDcerpcSecurityProvider( props );
      server.initiator = false;
      assertEquals( sealing ? 6 : 5, client.getAuthLevel() );

      byte[] plain = "sixteen byte msg and sixteen more".getBytes();
      byte[] data = plain.clone(), sig = new byte[56];
      client.wrap( data, 0, data.length, sig, 0 );
      assertEquals( !sealing, Arrays.equals( plain, data ) );
      byte[] replay = data.clone();
      server.unwrap( data, 0, data.length, sig, 0 );
      assertArrayEquals( plain, data );
      // the same message again is out of sequence
      assertThrows( DcerpcException.class, () -> server.unwrap( replay.clone(), 0, replay.length, sig, 0 ) );

      server.wrap( data, 0, data.length, sig, 0 );
      byte[] tampered = data.clone();
      tampered[3] ^= 1;
      SecureChannelDcerpcSecurityProvider client2 = new SecureChannelDcerpcSecurityProvider( props );
      client2.seq = client.seq;
      assertThrows( DcerpcException.class, () -> client2.unwrap( tampered, 0, tampered.length, sig.clone(), 0 ) );
      client.unwrap( data, 0, data.length, sig, 0 );
      assertArrayEquals( plain, data );
    }
  }
}
