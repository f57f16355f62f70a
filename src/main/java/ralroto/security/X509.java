/*
 * Certificate helpers: a check that a non-CA certificate lists a given extended key usage, and the
 * derivation of a 16-byte channel bindings hash from the SHA-256 digest of the certificate for the
 * tls-server-end-point type. Parsing and digest failures are rethrown as SecurityProviderException
 * with code 0.
 */
package ralroto.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import ralroto.util.Encdec;
import ralroto.util.Hexdump;
import ralroto.util.LogStream;

public class X509
{
  /**
   * Standard extended key usage OIDs to pass as the usage argument.
   */
  public static class ExtKeyUsage
  {
    public static final String ServerAuth = "1.3.6.1.5.5.7.3.1";
    public static final String ClientAuth = "1.3.6.1.5.5.7.3.2";
    public static final String CodeSigning = "1.3.6.1.5.5.7.3.3";
  }

  public static boolean isExtKeyUsage( X509Certificate cert, String usage )
  throws SecurityProviderException
  {
    // CA certificates are never accepted
    if( cert.getBasicConstraints() != -1 ) return false;

    try
    {
      // getBasicConstraints() is -1 only for non-CA certificates. A certificate without the
      // extension yields null and fails the check; OIDs are compared as exact strings.
      List<String> eku = cert.getExtendedKeyUsage();
      if( eku != null )
      {
        for( String oid : eku )
        if( oid.equals(usage) )
        return true;
      }
      return false;
    }
    catch( CertificateParsingException cpe )
    {
      throw new SecurityProviderException( 0, cpe.toString(), cpe );
    }
  }

  private static final byte[] Z16 =
  { 0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0 };

  public static byte[] generateChannelBindingsHash( X509Certificate cert )
  throws SecurityProviderException
  {
    LogStream log = LogStream.getInstance();

    try
    {
      byte[] retbytes = null;
      byte[] tsep = "tls-server-end-point:".getBytes();
      MessageDigest md = MessageDigest.getInstance( "SHA-256" );
      byte[] hash = md.digest( cert.getEncoded() );

      // Layout: a 4-byte little-endian length, the 21 bytes of the label, then the 32-byte SHA-256
      // digest, for 57 bytes in all with a length field of 53.
      retbytes = new byte[4 + tsep.length + hash.length];
      Encdec.enc_uint32le( ( tsep.length + hash.length ), retbytes, 0 );
      System.arraycopy( tsep, 0, retbytes, 4, tsep.length );
      System.arraycopy( hash, 0, retbytes, 4 + tsep.length, hash.length );

      md = MessageDigest.getInstance( "MD5" );
      md.update( Z16 );
      // The MD5 input is the 16 bytes of Z16 followed by those 57 bytes, so the returned value is
      // always 16 bytes.
      retbytes = md.digest( retbytes );

      if( LogStream.level >= 3 )
      log.println( "X509: Computed bindings.cert.hash: " +
      Hexdump.toHexString( retbytes, 0, 32 ) );

      return retbytes;
    }
    catch( GeneralSecurityException gse )
    { throw new SecurityProviderException( 0, gse.toString(), gse ); }
  }
}
