package ralroto.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.util.SID;

/**
 * A map of property names to values with typed accessors, encrypted
 * properties and an encoding of values for exported states.
 */
public class Properties extends HashMap
{
  /**
   * Default value that tells an absent property apart from a stored null; a String instance of
   * its own, compared by identity, since callers cast it: (String) getProperty(name, NO_PROPERTY).
   */
  public static final Object NO_PROPERTY = new String( "NO_PROPERTY" );
  /**
   * Stands for a map value that is the same object as its key.
   */
  public static final Object DUPLICATE_REFERENCE = new Object();

  /**
   * Encrypted properties use a key that lives only in this JVM.
   */
  static final SecureRandom random = new SecureRandom();
  static final SecretKeySpec jvmKey;
  static {
    byte[] key = new byte[16];
    random.nextBytes( key );
    jvmKey = new SecretKeySpec( key, "AES" );
  }

  public Properties()
  { }

  /**
   * Copy the not null values of <code>props</code>.
   */
  public Properties( Map props )
  {
    if( props!=null ) copy( props, null );
  }

  /**
   * Copy the not null values of <code>props</code> named in <code>include</code>.
   */
  public Properties( Map props, String include[] )
  throws SecurityProviderException
  {
    if( props!=null ) copy( props, include );
  }

  void copy( Map props, String include[] )
  {
    Iterator iter = props.entrySet().iterator();
    while( iter.hasNext() )
    {
      Map.Entry e = (Map.Entry)iter.next();
      if( e.getValue()==null || !isIncluded( e.getKey(), include ) ) continue;
      put( (String)e.getKey(), e.getValue() );
    }
  }

  static boolean isIncluded( Object name, String include[] )
  {
    if( include==null ) return true;
    for( int ii=0; ii<include.length; ii++ )
      if( include[ii].equals(name) ) return true;
    return false;
  }

  /**
   * The entries of <code>props</code> whose names are in <code>keys</code>.
   */
  public static Map getFilteredProperties( Map props, String[] keys )
  {
    HashMap ret = new HashMap();
    for( int ki=0; ki<keys.length; ki++ )
    {
      Object value = props.get( keys[ki] );
      if( value!=null ) ret.put( keys[ki], value );
    }
    return ret;
  }

  /**
   * Return a property value; an absent property is an error.
   */
  public Object getProperty( String name )
  throws SecurityProviderException
  {
    Object ret = getProperty( name, NO_PROPERTY );
    if( ret==NO_PROPERTY )
      throw new SecurityProviderException( 0, "Property not set: " + name );
    return ret;
  }

  /**
   * Return a property value, or <code>def</code> when it is absent.
   */
  public Object getProperty( String name, Object def )
  throws SecurityProviderException
  {
    Object ret = get( name );
    if( ret==null && !containsKey( name ) ) ret = def;
    return ret;
  }

  public void setProperty( String name, Object value )
  throws SecurityProviderException
  {
    put( name, value );
  }

  /**
   * "true", "yes" (in any case) and "1" are true.
   */
  public boolean getPropertyAsBoolean( String name, boolean def )
  throws SecurityProviderException
  {
    Object value = getProperty( name, null );
    if( value==null ) return def;
    if( value instanceof Boolean ) return ((Boolean)value).booleanValue();
    String str = value.toString();
    return "true".equalsIgnoreCase(str)||"1".equals(str)||"yes".equalsIgnoreCase(str);
  }

  /**
   * A number in decimal or, with a "0x" prefix, in hex.
   */
  public long getPropertyAsLong( String name, long def )
  throws SecurityProviderException
  {
    Object value = getProperty( name, null );
    if( value==null ) return def;
    if( value instanceof Number ) return ((Number)value).longValue();
    String str = value.toString().trim();
    try
    {
      if( str.startsWith("0x") || str.startsWith("0X") )
        return Long.parseLong( str.substring(2), 16 );
      return Long.parseLong( str );
    }
    catch( NumberFormatException nfe )
    {
      throw new SecurityProviderException( 0,
        "Invalid property value: " + name + "=" + str, nfe );
    }
  }

  /**
   * Store <code>value</code> encrypted under <code>name + ".encrypted"</code>.
   *
   * @param key the AES key to encrypt with; null for this JVM's key, the
   * one getEncryptedProperty decrypts with.
   */
  public void setEncryptedProperty( String name, String value, byte[] key )
  throws SecurityProviderException
  {
    if( value==null )
    {
      remove( name + ".encrypted" );
      return;
    }
    try
    {
      byte[] iv = new byte[12];
      random.nextBytes( iv );
      Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
      cipher.init( Cipher.ENCRYPT_MODE,
        key==null ? jvmKey : new SecretKeySpec( key, "AES" ),
        new GCMParameterSpec( 128, iv ) );
      byte[] ct = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );
      byte[] out = new byte[iv.length + ct.length];
      System.arraycopy( iv, 0, out, 0, iv.length );
      System.arraycopy( ct, 0, out, iv.length, ct.length );
      put( name + ".encrypted", Base64.getEncoder().encodeToString( out ) );
    }
    catch( GeneralSecurityException gse )
    {
      throw new SecurityProviderException( 0, "Failed to encrypt property: " + name, gse );
    }
  }

  /**
   * Decrypt the value stored by setEncryptedProperty, or return <code>def</code>.
   */
  public Object getEncryptedProperty( String name, Object def )
  throws SecurityProviderException
  {
    Object enc = get( name + ".encrypted" );
    if( enc==null ) return def;
    try
    {
      byte[] in = Base64.getDecoder().decode( (String)enc );
      Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
      cipher.init( Cipher.DECRYPT_MODE, jvmKey, new GCMParameterSpec( 128, in, 0, 12 ) );
      return new String( cipher.doFinal( in, 12, in.length - 12 ), StandardCharsets.UTF_8 );
    }
    catch( GeneralSecurityException | IllegalArgumentException e )
    {
      throw new SecurityProviderException( 0, "Failed to decrypt property: " + name, e );
    }
  }

  /**
   * Encode a value as a 16-bit tag (below 20; subclasses use 20 and up)
   * followed by its data.
   */
  protected void encodeObject( ByteBuffer bb, Object obj )
  throws EncodingException
  {
    if( obj==null )
      bb.encodeUint16le( 0 );
    else
    if( obj==DUPLICATE_REFERENCE )
      bb.encodeUint16le( 1 );
    else
    if( obj instanceof String )
    {
      bb.encodeUint16le( 2 );
      encodeBytes( bb, ((String)obj).getBytes( StandardCharsets.UTF_8 ) );
    }
    else
    if( obj instanceof byte[] )
    {
      bb.encodeUint16le( 3 );
      encodeBytes( bb, (byte[])obj );
    }
    else
    if( obj instanceof String[] )
    {
      String[] arr = (String[])obj;
      bb.encodeUint16le( 4 );
      bb.encodeUint32le( arr.length );
      for( int ai=0; ai<arr.length; ai++ ) encodeObject( bb, arr[ai] );
    }
    else
    if( obj instanceof Integer )
    {
      bb.encodeUint16le( 5 );
      bb.encodeUint32le( ((Integer)obj).intValue() );
    }
    else
    if( obj instanceof Long )
    {
      bb.encodeUint16le( 6 );
      bb.encodeUint64le( ((Long)obj).longValue() );
    }
    else
    if( obj instanceof Boolean )
    {
      bb.encodeUint16le( 7 );
      bb.encodeUint8( ((Boolean)obj).booleanValue() ? 1 : 0 );
    }
    else
    if( obj instanceof SID )
    {
      bb.encodeUint16le( 8 );
      encodeBytes( bb, ((SID)obj).toByteArray() );
    }
    else
    if( obj instanceof HashMap )
    {
      Map map = (Map)obj;
      bb.encodeUint16le( 9 );
      bb.encodeUint32le( map.size() );
      Iterator iter = map.entrySet().iterator();
      while( iter.hasNext() )
      {
        Map.Entry e = (Map.Entry)iter.next();
        Object val = e.getValue();
        if( val==e.getKey() ) val = DUPLICATE_REFERENCE;
        encodeObject( bb, e.getKey() );
        encodeObject( bb, val );
      }
    }
    else
      throw new EncodingException( "Cannot encode object of " + obj.getClass() );
  }

  void encodeBytes( ByteBuffer bb, byte[] b )
  throws EncodingException
  {
    bb.encodeUint32le( b.length );
    bb.encodeBytes( b, 0, b.length );
  }

  byte[] decodeBytes( ByteBuffer bb )
  throws EncodingException
  {
    int len = bb.decodeUint32le();
    if( len<0 || len>bb.getRemaining() )
      throw new EncodingException( "Invalid length: " + len );
    byte[] b = new byte[len];
    bb.decodeBytes( b, 0, len );
    return b;
  }

  /**
   * Decode a value written by encodeObject.
   */
  protected Object decodeObject( ByteBuffer bb )
  throws EncodingException
  {
    int type = bb.decodeUint16le();
    switch( type )
    {
      case 0:
        return null;
      case 1:
        return DUPLICATE_REFERENCE;
      case 2:
        return new String( decodeBytes( bb ), StandardCharsets.UTF_8 );
      case 3:
        return decodeBytes( bb );
      case 4:
      {
        String[] arr = new String[bb.decodeUint32le()];
        for( int ai=0; ai<arr.length; ai++ ) arr[ai] = (String)decodeObject( bb );
        return arr;
      }
      case 5:
        return Integer.valueOf( bb.decodeUint32le() );
      case 6:
        return Long.valueOf( bb.decodeUint64le() );
      case 7:
        return Boolean.valueOf( bb.decodeUint8()!=0 );
      case 8:
        return new SID( decodeBytes( bb ), 0 );
      case 9:
      {
        int count = bb.decodeUint32le();
        HashMap map = new HashMap();
        for( int mi=0; mi<count; mi++ )
        {
          Object key = decodeObject( bb );
          Object val = decodeObject( bb );
          if( val==DUPLICATE_REFERENCE ) val = key;
          map.put( key, val );
        }
        return map;
      }
    }
    throw new EncodingException( "Unknown object type: " + type );
  }
}
