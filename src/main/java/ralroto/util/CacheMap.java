/*
 * Time-limited key/value store over a HashMap. Each value is wrapped with an absolute expiry that
 * is set when it is put and not renewed by get. get, put and remove first call clean, which scans
 * the whole map at most once per period and hands every expired value to dispose; put and remove
 * also dispose the value they displace. The class does no locking, so callers that share an
 * instance must synchronize, as CipherCache does.
 */
package ralroto.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map which expires entries after a period of time.
 * As entries are added to or retrieved from the map
 * a lazy clean is performed according to
 * a configured period. The clean method traverses
 * the map and removes entries whose expiration time has
 * passed. A removed entry is logged and passed to
 * the protected <code>dispose</code> method.
 * Subclasses can override the <code>dispose</code> method
 * to perform any required cleanup on the value before
 * the entry is thrown away.
 */
public class CacheMap<K,V>
{
  /**
   * The Entry class represents a single time stamped entry
   * in a CacheMap managed Map.
   *
   */
  class Entry
  {
    V value;
    /**
     * Absolute time in milliseconds after which clean drops the entry.
     */
    long expiration;

    Entry( V value, long expiration )
    {
      this.value = value;
      this.expiration = expiration;
    }

    public String toString()
    { return value.toString(); }
  }

  String name;
  /**
   * Lifetime and scan interval, converted from seconds to milliseconds by the constructor.
   */
  long expiration;
  long period;
  HashMap<K, Entry> map;
  /**
   * Starting at 0 makes the first get, put or remove run a full scan.
   */
  long nextClean = 0;

  /**
   * Create a CacheMap. Entries put into this map will
   * timeout after <code>expiration</code> seconds and
   * expired entries are checked for at most every
   * <code>period</code> seconds.
   */
  public CacheMap( String name, long expiration, long period )
  {
    this.name = name;
    this.expiration = expiration*1000L;
    this.period = period*1000L;
    map = new HashMap<K, Entry>();
  }

  /**
   * This method is called for values removed from the CacheMap,
   * whether expired, replaced or explicitly removed. Subclasses
   * are expected to override this method to perform any disposal
   * required for such values.
   */
  protected void dispose( V val )
  {
  }

  /**
   * Returns the map's live key set, so removals through it bypass dispose.
   */
  public Set<K> keySet()
  { return map.keySet(); }

  @SuppressWarnings("unchecked")
  public Iterator iterator()
  { return map.entrySet().iterator(); }

  public String toString()
  { return map.toString(); }

  void clean()
  {
    // Between scans an expired entry stays visible to get. Example: with a period of 10 s, a scan
    // at t=0 puts the next one after t=10 s.
    if( System.currentTimeMillis() > nextClean )
    {
      LogStream log = LogStream.getInstance(); 
      if( LogStream.level>=4 )
      log.println( name + ": checking for expired entries ..." );
      Iterator iter = map.entrySet().iterator();
      int n = map.size();
      while( iter.hasNext() )
      {
        Map.Entry<K, Entry> me = (Map.Entry<K, Entry>)iter.next();
        Entry e = me.getValue();

        if( System.currentTimeMillis() > e.expiration )
        {
          // Removing through the iterator keeps the traversal valid while entries are dropped.
          iter.remove();
          if( LogStream.level>=4 )
          {
            String k = (me.getKey() instanceof String) ?
                       (": " + me.getKey()) : "";
            log.println( name + ": disposing entry" + k );
          }
          dispose( e.value );
        }
      }
      nextClean = System.currentTimeMillis() + period;
      // n becomes the number of entries removed in this pass.
      n -= map.size();
      if( LogStream.level>=4 && n>0 )
      {
       log.println( name + ": " + n + " entries disposed: size=" + map.size() );
      }
    }
  }

  public void clear( boolean disposeAll )
  {
    // With disposeAll false, entries are dropped without calling dispose.
    if( disposeAll )
    {
      LogStream log = LogStream.getInstance(); 
      int count = 0;
      for( Map.Entry<K, Entry> me: map.entrySet() )
      {
        Entry e = me.getValue();
        dispose( e.value );
        count++;
      }
      if( LogStream.level>=4 )
      log.println( "CacheMap: disposed " + count + " entries" );
    }
    map.clear();
  }

  public V get( K key )
  {
    V ret = null;
    clean();
    Entry e = map.get(key);
    if( e != null )
    ret = e.value;
    return ret;
  }

  public V put( K key, V val )
  {
    V ret = null;
    clean();
    // Replacing a key restarts its lifetime; the old value is disposed and still returned, so a
    // caller must not use it after an overriding dispose.
    Entry e = map.put( key, new Entry(val, System.currentTimeMillis()+expiration) );
    if( e != null )
    {
      ret = e.value;
      dispose( e.value );
    }
    return ret;
  }

  public V remove( K key )
  {
    V ret = null;
    clean();
    // As in put, the removed value is disposed before it is returned.
    Entry e = map.remove(key);
    if( e != null )
    {
      dispose( e.value );
      ret = e.value;
    }
    return ret;
  }

  public void clear()
  { clear(false); }

  public int size()
  { return map.size(); }
}
