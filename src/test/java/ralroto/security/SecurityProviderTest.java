package ralroto.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ralroto.License;
import ralroto.io.ByteBuffer;
import ralroto.util.SID;

class SecurityProviderTest
{
  static SecurityProvider provider( Map props )
  {
    return new SecurityProvider( props ) { };
  }

  @Test
  void flagsAreNormalised() throws Exception
  {
    SecurityProvider sp = provider( new HashMap() );
    sp.setProperty( "flags.integrity", "YES" );
    sp.setProperty( "flags.confidentiality", "no" );
    assertEquals( "true", sp.get( "flags.integrity" ) );
    assertEquals( "false", sp.getProperty( "flags.confidentiality" ) );
    assertEquals( "false", sp.getProperty( "flags.unset" ) );
  }

  @Test
  void servicePasswordIsKeptEncrypted() throws Exception
  {
    Map props = new HashMap();
    props.put( "service.password", "s3cret" );
    SecurityProvider sp = provider( props );
    assertFalse( sp.containsKey( "service.password" ) );
    String encrypted = (String)sp.get( "service.password.encrypted" );
    assertFalse( encrypted.contains( "s3cret" ) );
    assertEquals( "s3cret", sp.getProperty( "service.password" ) );

    // handed on as the encrypted value alone, as through SASL or a chain link
    Map handed = new HashMap();
    handed.put( "service.password.encrypted", encrypted );
    assertEquals( "s3cret", provider( handed ).getProperty( "service.password" ) );

    SecurityProviderException spe = assertThrows( SecurityProviderException.class,
      () -> provider( new HashMap() ).getProperty( "service.password" ) );
    assertTrue( spe.getMessage().contains( "service.password" ) );
  }

  @Test
  void bindstrPartsAreDerived() throws Exception
  {
    Map props = new HashMap();
    props.put( "bindstr", "dc1.example.test/DC=example,DC=test" );
    SecurityProvider sp = provider( props );
    assertEquals( "dc1.example.test", sp.getProperty( "bindstr.host" ) );
    assertEquals( "DC=example,DC=test", sp.getProperty( "bindstr.base" ) );
    assertEquals( 7L, sp.getPropertyAsLong( "dns.server.capabilities", 0L ) );
    sp.setProperty( "ldap.search.maxcount", "many" );
    assertThrows( SecurityProviderException.class,
      () -> sp.getPropertyAsLong( "ldap.search.maxcount", 0L ) );
  }

  @Test
  void exportedStateDecodesToTheSameValues() throws Exception
  {
    Properties p = new Properties();
    HashMap state = new HashMap();
    state.put( "identity", "EXAMPLE\\alice" );
    state.put( "groups", new String[] { "Web Users", "Domain Users" } );
    state.put( "rid", Integer.valueOf( 1104 ) );
    state.put( "expires", Long.valueOf( 0x7fffffffffffL ) );
    state.put( "complete", Boolean.TRUE );
    state.put( "objectSid", new SID( "S-1-5-21-1-2-3-1104" ) );
    state.put( "none", null );
    state.put( "same", "same" );
    state.put( "key", new byte[] { 1, 2, 3 } );

    ByteBuffer bb = new ByteBuffer();
    p.encodeObject( bb, state );
    HashMap back = (HashMap)p.decodeObject( new ByteBuffer( bb.getBuffer(), 0, bb.getIndex() ) );

    assertEquals( state.keySet(), back.keySet() );
    assertArrayEquals( (String[])state.get( "groups" ), (String[])back.get( "groups" ) );
    assertArrayEquals( (byte[])state.get( "key" ), (byte[])back.get( "key" ) );
    for( Object key : state.keySet() )
      if( !key.equals( "groups" ) && !key.equals( "key" ) )
        assertEquals( state.get( key ), back.get( key ), (String)key );
  }

  @Test
  void principalForms()
  {
    assertEquals( 1, new SecurityPrincipal( "CN=alice,CN=Users,DC=example,DC=test" ).getCanonicalForm() );
    SecurityPrincipal p = new SecurityPrincipal( "EXAMPLE\\alice" );
    assertEquals( 3, p.getCanonicalForm() );
    assertEquals( "EXAMPLE", p.getDomain() );
    assertEquals( "alice", p.getUsername() );
    p = new SecurityPrincipal( "alice@example.test" );
    assertEquals( 4, p.getCanonicalForm() );
    assertEquals( "example.test", p.getDomain() );
    assertEquals( 2, new SecurityPrincipal( "alice" ).getCanonicalForm() );
  }

  @Test
  void licenceCheckRefuses()
  {
    SecurityProviderException spe = assertThrows( SecurityProviderException.class,
      () -> License.check( "EXAMPLE\\alice", 0 ) );
    assertTrue( spe.getMessage().contains( "EXAMPLE\\alice" ) );
    assertTrue( spe.getMessage().toLowerCase().contains( "licence" ) );
  }
}
