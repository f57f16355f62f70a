package ralroto.testbed;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * OpenLDAP slapd on 127.0.0.1 with the posix tree of src/test/sh/slapd.sh, started once per JVM
 * on a free port and stopped by its PID when the JVM exits.
 */
public final class Slapd {

    public static final String BASE = "dc=example,dc=test";
    public static final String ADMIN = "cn=admin," + BASE, ADMIN_PASSWORD = "Slapd.Admin-1";
    public static final String ALICE = "uid=alice,ou=people," + BASE, ALICE_PASSWORD = "Alice.Pw-1";
    public static final String BOB = "uid=bob,ou=people," + BASE, BOB_PASSWORD = "Bob.Pw-2";
    /** posixGroup holding alice (memberUid). */
    public static final String STAFF = "cn=staff,ou=groups," + BASE;
    private static int port;

    private Slapd() {
    }

    /** LdapSecurityProvider properties (RFC disposition, bound as the rootdn). */
    public static Map<String, Object> rfc() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("bindstr", "ldap://127.0.0.1:" + start() + "/" + BASE);
        p.put("ldap.disposition", "RFC");
        p.put("service.acctname", ADMIN);
        p.put("service.password", ADMIN_PASSWORD);
        return p;
    }

    /** Starts slapd once per JVM; gives its port. */
    public static synchronized int start() throws Exception {
        if (port != 0) return port;
        int p;
        try (ServerSocket ss = new ServerSocket(0)) {
            p = ss.getLocalPort();
        }
        Path dir = Files.createTempDirectory("ralroto-slapd");
        Process proc = new ProcessBuilder("bash", "src/test/sh/slapd.sh", "start", dir.toString(), "" + p)
                .inheritIO().start();
        if (proc.waitFor() != 0) throw new IllegalStateException("slapd testbed did not start");
        long pid = Long.parseLong(Files.readString(dir.resolve("slapd.pid")).trim());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ProcessHandle.of(pid).ifPresent(h -> {
                h.destroy();
                h.onExit().join();
            });
            try {
                new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
            } catch (Exception e) {
                // the directory stays in /tmp
            }
        }));
        return port = p;
    }
}
