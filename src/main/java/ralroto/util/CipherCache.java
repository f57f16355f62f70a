/*
 * Pool of Cipher objects keyed by transformation string that holds at most one idle instance per
 * key. acquireInstance takes an instance out of the cache or creates a new one, and
 * releaseInstance puts it back for reuse. All access to the shared CacheMap is synchronized on it;
 * idle instances expire after 100000 seconds, checked at most every 10000 seconds.
 */
package ralroto.util;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * A cache of Cipher instances. This cache is mapped by
 * the cipher transformation spec name.
 */
public class CipherCache
{
  private static int misses = 0;
  private static CacheMap<String, Cipher> cache =
    new CacheMap<String, Cipher>( "CipherCache", 100000L, 10000L );

  public static Cipher acquireInstance( String transformation )
  throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    synchronized( cache )
    {
      // Removing instead of reading gives the caller sole use of the instance until it is
      // released.
      Cipher c = cache.remove( transformation );
      if( c!=null ) return c;
      misses = (misses&0x7FFFFFFF)+1; // ensure rollover works as expected
    }

    // Creation runs outside the lock.
    return Cipher.getInstance( transformation );
  }

  public static void releaseInstance( Cipher c )
  {
    // Cipher.getAlgorithm() returns the transformation passed to getInstance, so the key matches
    // the one acquireInstance uses; releasing a second instance for the same key replaces the
    // first.
    synchronized( cache )
    { cache.put( c.getAlgorithm(), c ); }
  }

  public static String toLogString( int level )
  {
    synchronized( cache )
    {
      // Levels up to 4 report only the miss count; higher levels also list the cached
      // transformation names.
      if( level<=4 ) return "{ misses=" + misses + " }";
  
      StringBuffer sb = new StringBuffer();
      Iterator<Map.Entry<String, CacheMap<String, Cipher>.Entry>> iter = cache.iterator();
      while( iter.hasNext() )
      {
        sb.append( ", " );
        sb.append( iter.next().getKey() );
      }
      String ret = sb.toString();
      if( ret.length()>0 ) ret = ret.substring(2);
      return "misses=" + misses + " { " + ret + " }";
    }
  }
}
