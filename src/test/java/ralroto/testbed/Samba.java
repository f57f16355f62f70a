package ralroto.testbed;

import java.io.File;

/**
 * The Samba AD DC testbed (src/test/sh/samba.sh) on 127.0.0.1: LDAP 389, endpoint mapper 135,
 * NETLOGON over ncacn_ip_tcp (port from the endpoint mapper), SMB 445, DNS 53, Kerberos 88.
 * Started once per JVM in a fixed directory that keeps its provisioning between runs; stopped by
 * PID from a shutdown hook.
 */
public final class Samba
{
  public static final String HOST = "127.0.0.1";
  public static final String REALM = "EXAMPLE.TEST";
  public static final String DNS_DOMAIN = "example.test";
  public static final String DOMAIN = "EXAMPLE";
  public static final String DC = "dc1.example.test";
  public static final String BASE = "DC=example,DC=test";
  public static final String USER = "alice";
  public static final String PASSWORD = "Passw0rd.Alice";
  public static final String GROUP = "Web Users";
  public static final String ADMIN = "Administrator";
  public static final String ADMIN_PASSWORD = "Passw0rd.Admin";
  public static final String SERVICE_ACCOUNT = "WEBSVC$@example.test";
  public static final String SERVICE_PASSWORD = "Passw0rd.Websvc";
  /** Records file for dns.records.path: SRV _ldap._tcp[.dc._msdcs].example.test, A dc1.example.test. */
  public static final String DNS_RECORDS = new File("src/test/resources/dns.records").getAbsolutePath();

  static final File DIR = new File("/tmp/ralroto-samba");
  static final String SCRIPT = new File("src/test/sh/samba.sh").getAbsolutePath();
  static boolean started = false;

  private Samba() {}

  public static synchronized File start()
  {
    if(!started) {
      run("start");
      started = true;
      Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop")));
    }
    return DIR;
  }

  static void run(String cmd)
  {
    try {
      Process p = new ProcessBuilder("bash", SCRIPT, cmd, DIR.getPath()).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      if(p.waitFor()!=0) throw new IllegalStateException("samba.sh "+cmd+" failed:\n"+out);
    }
    catch(java.io.IOException|InterruptedException e) { throw new IllegalStateException("samba.sh "+cmd, e); }
  }
}
