/*
 * Reads a space-separated local records file, passed through CommentFilterReader with '#', into
 * the same type:name keyed CacheEntry map that Dns uses as its cache. It also tracks the file's
 * modification time so Dns reloads only after a change. isModified limits the file-system check to
 * once per MODIFIED_EXPIRATION milliseconds, while getRecords rebuilds the whole map on every
 * call.
 */
package ralroto.dns;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import ralroto.util.Csv;

class RecordsFile
extends
  File
{
  static final long MODIFIED_EXPIRATION = 5000; // min number of millis between modified checks
  long nextModifiedCheck = 0; // next time a modified check should be made
  long lastModifiedTime = 0; // last modified time

  RecordsFile(String path)
  {
    super(path);
  }

  boolean isModified()
  {
    long ctime = System.currentTimeMillis();
    // The first call sees lastModifiedTime 0, so any file with a nonzero modification time counts
    // as modified. A true result leaves nextModifiedCheck unchanged, so the next call checks the
    // file again.
    if(ctime>nextModifiedCheck) {
      long mtime = lastModified();
      if(mtime>lastModifiedTime) {
        lastModifiedTime = mtime;
        return true;
      }
      nextModifiedCheck = ctime+MODIFIED_EXPIRATION;
    }
    return false;
  }

  Map getRecords()
  throws DnsException
  {
    try(Reader reader = new ralroto.util.CommentFilterReader(new FileReader(this), '#')) {
      Map ret = new HashMap();
      String[] row;
      while((row=Csv.readRow(reader,' ',Csv.FLAG_TRIM_SPACE|Csv.FLAG_COLLAPSE_ELEM))!=null) {
        // Rows shorter than name, type and one value are skipped. An A row is "name A address"; an
        // SRV row is "name SRV priority weight port target".
        if(row.length<3) continue;
        String name = row[0];
        // The type is uppercased for matching, and the key is lowercased in the same form as the
        // Dns cache key, so the same lookups find file entries.
        String type = row[1].toUpperCase();
        String key = (type+":"+name).toLowerCase();
        Dns.CacheEntry ce = (Dns.CacheEntry)ret.get(key);
        // Repeated rows for one key are appended by copying into an array one longer, which keeps
        // file order and so sets the rotation order in Dns.
        int rn = ce==null?0:ce.records.length;
        Dns.DnsRecord r;
        Dns.DnsRecord[] records;
        if(type.equals("SRV")) {
          Dns.DnsRecordSrv srv = new Dns.DnsRecordSrv();
          srv.priority = Integer.parseInt(row[2]);
          srv.weight = Integer.parseInt(row[3]);
          srv.port = Integer.parseInt(row[4]);
          String target = row[5];
          if(target.charAt(target.length()-1)=='.') target = target.substring(0,target.length()-1); // remove trailing DOT
          srv.target = target;
          r = srv;
          records = new Dns.DnsRecordSrv[rn+1];
        }
        else if(type.equals("A")) {
          Dns.DnsRecordA a = new Dns.DnsRecordA();
          a.address = row[2];
          r = a;
          records = new Dns.DnsRecordA[rn+1];
        }
        else throw new DnsException(0,"Record type is not supported: "+type);
        r.name = name;
        r.expiration = 0;
        if(ce==null) {
          ce = new Dns.CacheEntry();
          // -1 marks the entry as never expiring in the Dns cache check.
          ce.expiration = -1;
          ce.ri = 0;
          records[0] = r;
          ce.records = records;
          ret.put(key, ce);
        }
        else {
          int ri;
          for(ri=0;ri<ce.records.length;ri++)
            records[ri] = ce.records[ri];
          records[ri] = r;
          ce.records = records;
        }
      }
      return ret;
    }
    catch(java.io.IOException ioe) { throw new DnsException(0,"Failed to load DNS records from path: "+toString(),ioe); }
  }

}
