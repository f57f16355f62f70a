/*
 * Resolves A and SRV records for a name, either from a local records file or by JNDI queries
 * against a list of DNS servers. getInstance shares one Dns per distinct configuration map.
 * getRecordsByName is the entry point: it reloads the records file when it changes, checks a
 * per-instance cache keyed by type and name, and on a miss calls getRecordsByName0 to query the
 * servers with failover. Results come back as a rotated copy, so successive calls hand out records
 * round-robin. The cache, the server index and the records file state are shared, and the instance
 * lock in getRecordsByName guards them.
 */
package ralroto.dns;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import ralroto.util.CacheMap;
import ralroto.util.Csv;
import ralroto.util.LogStream;

/**
 * Resolves DNS A and SRV records through JNDI, with a TTL cache,
 * round-robin ordering of results and an optional local records file.
 */
public class Dns
{
  /**
   * Holds the priority, weight, port and target parsed from an SRV answer or a records file row;
   * the target has its trailing dot removed.
   */
  public static class DnsRecordSrv
  extends
    DnsRecord
  {
    public int priority;
    public int weight;
    public int port;
    public String target;
    public String toString()
    {
      return "DnsRecord[name="+name+
             ",expiration="+expiration+
             ",priority="+priority+
             ",weight="+weight+
             ",port="+port+
             ",target="+target+"]";
    }
  }
  public static class DnsRecordA
  extends
    DnsRecord
  {
    public String address;
    public String toString()
    {
      return "DnsRecordA[name="+name+",expiration="+expiration+",address="+address+"]";
    }
  }
  /**
   * Every producer in this package sets expiration to 0; the cache timeout is kept on CacheEntry
   * instead.
   */
  public static class DnsRecord
  {
    public String name;
    public long expiration;
    public String toString()
    {
      return "DnsRecord[name="+name+",expiration="+expiration+"]";
    }
  }
  public final static long CAP_SRV   = 1;
  public final static long CAP_MSDCS = 2;
  public final static long CAP_SITES = 4;
  /**
   * Cache lifetime in milliseconds, used when dns.cache.ttl is absent; it is added to
   * System.currentTimeMillis().
   */
  static final long DEFAULT_TTL = 5000;
  /**
   * Cached result for one type:name key. expiration is an absolute time in milliseconds, or -1 for
   * records file entries, which never expire. ri is the rotation offset applied on the next read.
   */
  static class CacheEntry
  {
    long expiration;
    int ri; // record index
    DnsRecord[] records;
    public String toString()
    {
      String ret = "CacheEntry{expiration="+expiration+",ri="+ri+",records=";
      for(int i=0;i<records.length;i++) ret += records[i].toString();
      return ret+"}";
    }
  }
  static CacheMap<Map,Dns> dnsContexts = new CacheMap<Map,Dns>("DNS: dnsContexts",14400,3600);

  public static Dns getInstance(Map properties)
  throws DnsException
  {
    // Locking dnsContexts makes the get-then-put a single step, so two callers with the same
    // configuration cannot create two instances.
    synchronized(dnsContexts) {
      String[] keys = new String[]{"dns.servers","dns.records.path","dns.cache.ttl","dns.site","dns.jndifactory.classname"};
      // The map built from these five keys is the cache key, so equal settings share one Dns.
      Map props = ralroto.security.Properties.getFilteredProperties(properties, keys);
      Dns dns = dnsContexts.get(props);
      if(dns==null) {
        dns = new Dns(props);
        dnsContexts.put(props, dns);
      }
      return dns;
    }
  }
  /**
   * A single empty entry means the default server, addressed with the bare dns: provider URL.
   */
  String[] servers = new String[]{""};
  String factoryClassname = "com.sun.jndi.dns.DnsContextFactory";
  /**
   * Index of the server to try first. It persists across lookups, so after a failover, later
   * lookups start at the server that answered.
   */
  int si = 0; // server index
  RecordsFile recordsFile = null;
  /**
   * Maps lowercased type:name keys to CacheEntry. It is created lazily and replaced wholesale when
   * the records file changes, which drops entries fetched from servers.
   */
  Map cache = null;
  long ttl = -1;
  LogStream log = LogStream.getInstance();

  public Dns(Map props)
  throws DnsException
  {
    String str;
    // load the properties
    str = (String)props.get("dns.servers");
    if(str!=null&&str.trim().length()>0) {
      try { servers = Csv.parseRow(str, ',', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM); }
      catch(java.io.IOException ioe) { throw new DnsException(0,"Failed to parse property: dns.servers",ioe); }
    }
    str = (String)props.get("dns.jndifactory.classname");
    if(str!=null) {
      str = str.trim();
      // A blank value clears the factory, so INITIAL_CONTEXT_FACTORY is left out of the JNDI
      // environment.
      factoryClassname = str.length()>0?str:null;
    }
    // If the configuration file name is given then we satisfy all lookups locally
    // from the records stored in the file. We only go to the servers if the name
    // being looked-up is not in this records file.
    // The new line delimited CSV format for the records file is:
    //   name type [priority weight port] target
    str = (String)props.get("dns.records.path");
    if(str!=null) {
      str = str.trim();
      if(str.length()>0)
        recordsFile = new RecordsFile(str);
    }
    String ttl = (String)props.get("dns.cache.ttl");
    // The value is in milliseconds; a non-numeric value makes Long.parseLong throw
    // NumberFormatException rather than DnsException.
    this.ttl = ttl==null?DEFAULT_TTL:Long.parseLong(ttl);
    if(LogStream.level>=4) log.println("DNS: "+props.get("dns.servers"));
  }

  /**
   * Accepts decimal or 0x-prefixed hexadecimal, so "0x1F" gives 31. A missing key returns def; a
   * key mapped to null or to unparseable text raises DnsException.
   */
  long getPropertyAsLong(Map props, String name, long def)
  throws DnsException
  {
    if(props.containsKey(name)) {
      Object ret = props.get(name);
      if(ret==null) throw new DnsException(0,"Cannot parse null as numeric value: "+name);
      String p = (String)ret;
      try { return p.startsWith("0x")?Long.parseLong(p.substring(2),16):Long.parseLong(p); }
      catch(NumberFormatException nfe) { throw new DnsException(0,"Failed to parse property: "+name,nfe); }
    }
    return def;
  }

  /**
   * Queries the servers in ring order starting at si and builds fresh records with expiration 0.
   * Caching and rotation are left to getRecordsByName, which calls this under the instance lock.
   */
  DnsRecord[] getRecordsByName0(String name, String type)
  throws DnsException
  {
    DnsException de = null;
    int start = si;
    if(name==null||name.length()==0||type==null||type.length()==0) throw new DnsException(0,"Invalid parameters");
    type = type.toUpperCase();
    // loop over all the configured servers
    while(true) {
      String server = servers[si];
      if(LogStream.level>=4) {
        String msg = "DNS: '"+type+"' record lookup for '"+name+"'";
        if(server.length()==0) msg += " at the default server";
        else msg += " at server "+server;
        log.println(msg);
      }
      try {
        Hashtable env = new Hashtable(1);
        if(factoryClassname!=null) env.put(Context.INITIAL_CONTEXT_FACTORY,factoryClassname);
        if(server.length()>0) env.put(Context.PROVIDER_URL,"dns://"+server);
        else env.put(Context.PROVIDER_URL,"dns:");
        DirContext context = new InitialDirContext(env);
        Attributes attributes;
        try { attributes = context.getAttributes(name, new String[]{type}); }
        finally { context.close(); }

        if(type.equals("A")) {
          ArrayList<DnsRecordA> list = new ArrayList<DnsRecordA>();
          Attribute attr = attributes.get(type);
          // A missing attribute is reported with code 3, like an unknown name, and is not retried
          // on another server.
          if(attr==null) throw new DnsException(3,"No records found: "+server);
          Enumeration values = attr.getAll();
          while(values.hasMoreElements()) {
            String value = (String)values.nextElement();
            DnsRecordA r = new DnsRecordA();
            r.name = name;
            r.expiration = 0;
            r.address = value;
            list.add(r);
          }
          return list.toArray(new DnsRecordA[list.size()]);
        }
        else if(type.equals("SRV")) {
          ArrayList<DnsRecordSrv> list = new ArrayList<DnsRecordSrv>();
          Attribute attr = attributes.get(type);
          if(attr==null) throw new DnsException(3,"No records found at server: "+server);
          Enumeration values = attr.getAll();
          while(values.hasMoreElements()) {
            String value = (String)values.nextElement();
            DnsRecordSrv r = new DnsRecordSrv();
            r.name = name;
            r.expiration = 0;
            try {
              // An SRV value such as "10 60 5060 sip.example.com." splits into priority 10, weight
              // 60, port 5060 and the target.
              String[] arr = Csv.parseRow(value, ' ', Csv.FLAG_COLLAPSE_ELEM);
              r.priority = Integer.parseInt(arr[0]);
              r.weight = Integer.parseInt(arr[1]);
              r.port = Integer.parseInt(arr[2]);
              String target = arr[3];
              if(target.charAt(target.length()-1)=='.') target = target.substring(0,target.length()-1); // remove trailing DOT
              r.target = target;
            }
            catch(Exception e) { throw new DnsException(0,"Failed to parse DNS SRV record: "+value,e); }
            list.add(r);
          }
          return list.toArray(new DnsRecordSrv[list.size()]);
        }
        else throw new DnsException(0,"Unsupported DNS record type: "+type);
      }
      catch(NamingException ne) {
        Throwable t = ne.getCause();
        if(t==null) t = ne;
        // An unknown name is final, so it fails at once with code 3 instead of trying other
        // servers.
        if(t instanceof javax.naming.NameNotFoundException) throw new DnsException(3,t.getMessage()+": "+server,t);
        de = new DnsException(0,t.getMessage()+": "+server,t);  // remember this to throw later
        if(LogStream.level>=2) de.printStackTrace(log);
        // try the next server in the list
        si = (si+1)%servers.length;
        if(si==start) throw de;
      }
    }
  }

  boolean isDotQuadIP(String hostname)
  {
    if(Character.isDigit(hostname.charAt(0))) {
      int dots=0, i=0, len=hostname.length();
      char[] data = hostname.toCharArray();
      while(i<len&&Character.isDigit(data[i++])) {
        if(i==len&&dots==3) return true; // valid dot-quad IP
        if(i<len&&data[i]=='.') { dots++; i++; }
      }
    }
    return false;
  }

  public DnsRecord[] getRecordsByName(String name, String type)
  throws DnsException
  {
    // A literal dotted-quad address answers itself without touching the cache or the servers.
    if(type.equals("A")&&isDotQuadIP(name)) {
      DnsRecordA[] ret = new DnsRecordA[1];
      ret[0] = new DnsRecordA();
      ret[0].name = name;
      ret[0].expiration = 0;
      ret[0].address = name;
      return ret;
    }
    // The lock guards the cache, the records file state and si, which getRecordsByName0 advances.
    synchronized(this) {
      // A changed records file replaces the whole cache with the file's entries.
      if(recordsFile!=null&&recordsFile.isModified()) {
        cache = recordsFile.getRecords();
        if(LogStream.level>=3) {
          log.println("DNS: Loaded "+cache.size()+" records from file: "+recordsFile);
          Iterator iter = cache.keySet().iterator();
          while(iter.hasNext()) {
            String key = (String)iter.next();
            log.println("DNS:  "+key+":");
            CacheEntry ce = (CacheEntry)cache.get(key);
            for(int ri=0;ri<ce.records.length;ri++) {
              if(ce.records[ri] instanceof DnsRecordSrv) {
                DnsRecordSrv r = (DnsRecordSrv)ce.records[ri];
                log.println("DNS:    "+r.priority+" "+r.weight+" "+r.port+" "+r.target);
              }
              else if(ce.records[ri] instanceof DnsRecordA) {
                DnsRecordA r = (DnsRecordA)ce.records[ri];
                log.println("DNS:    "+r.address);
              }
              else {
                log.println("DNS:    Unknown record type: "+ce.records[ri]);
              }
            }
          }
        }
      }
      if(cache==null) cache = new HashMap();
      String key = (type+":"+name).toLowerCase();
      CacheEntry ce = (CacheEntry)cache.get(key);
      // if timed-out then remove the cache element
      if(ce!=null&&ce.expiration>0&&System.currentTimeMillis()>ce.expiration) {
        cache.remove(key);
        ce = null;
      }
      if(ce==null) {
        ce = new CacheEntry();
        // If this throws, nothing is cached and the next call queries again.
        ce.records = getRecordsByName0(name, type);
        ce.ri = 0;
        ce.expiration = System.currentTimeMillis()+ttl;
        cache.put(key,ce);
        if(LogStream.level>=5) log.println("DNS: '"+type+"' record lookup for "+name+" returned "+ce.records.length+" records");
      }
      else {
        if(LogStream.level>=5) log.println("DNS: '"+type+"' record lookup for "+name+" found "+ce.records.length+" records in cache");
      }
      // Returns a rotated copy so the cached order stays untouched. With records [a,b,c] and ri 1,
      // a goes to slot 1, b to 2 and c to 0, giving [c,a,b], and ri becomes 2 for the next caller.
      DnsRecord[] ret = ce.records;
      if(ce.records.length>0) {
        // The copy takes the array type of the first record, so callers can cast the result to
        // DnsRecordA[] or DnsRecordSrv[].
        if(ce.records[0] instanceof DnsRecordA) {
          ret = new DnsRecordA[ce.records.length];
        }
        else if(ce.records[0] instanceof DnsRecordSrv) {
          ret = new DnsRecordSrv[ce.records.length];
        }
        else throw new DnsException(0,"Unexpected DNS record type: "+ce.records[0]);
        for(int i=0;i<ce.records.length;i++)
          ret[(ce.ri+i)%ret.length] = ce.records[i];
        ce.ri = (ce.ri+1)%ce.records.length;
      }
      return ret;
    }
  }

  /**
   * Returns the first record of the rotated result, so repeated calls cycle through all records.
   */
  public DnsRecord getRecordByName(String name, String type)
  throws DnsException
  {
    DnsRecord[] records = getRecordsByName(name, type);
    return records[0];
  }
}
