package ralroto.dns;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DnsTest
{
  @Test
  void recordsFileAnswersSrvAndAInRoundRobinOrder( @TempDir File dir ) throws Exception
  {
    File records = new File( dir, "dns.records" );
    Files.writeString( records.toPath(),
      "# test records\n" +
      "_ldap._tcp.example.test SRV 0 100 389 dc1.example.test.\n" +
      "_ldap._tcp.example.test SRV 0 100 389 dc2.example.test\n" +
      "dc1.example.test A 127.0.0.1\n" );
    Map props = new HashMap();
    props.put( "dns.records.path", records.getPath() );
    Dns dns = Dns.getInstance( props );
    assertSame( dns, Dns.getInstance( new HashMap( props ) ) );

    Dns.DnsRecordSrv[] srv = (Dns.DnsRecordSrv[])dns.getRecordsByName( "_LDAP._tcp.example.test", "SRV" );
    assertEquals( "dc1.example.test", srv[0].target );
    assertEquals( 389, srv[0].port );
    srv = (Dns.DnsRecordSrv[])dns.getRecordsByName( "_ldap._tcp.example.test", "SRV" );
    assertEquals( "dc2.example.test", srv[0].target );
    assertEquals( "dc1.example.test", srv[1].target );

    Dns.DnsRecordA a = (Dns.DnsRecordA)dns.getRecordByName( "dc1.example.test", "A" );
    assertEquals( "127.0.0.1", a.address );
  }
}
