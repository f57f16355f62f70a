package ralroto.testbed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * MariaDB on 127.0.0.1 with the WordPress tables (src/test/sh/mariadb.sh), started once per JVM
 * and stopped by its PID when the JVM exits.
 */
public final class MariaDb {

    public static final int PORT = 33061;
    public static final String URL = "jdbc:mariadb://127.0.0.1:" + PORT + "/wordpress";
    public static final String USER = "wp", PASSWORD = "Wp.Db-Pass";
    /** WordPress users: alice in wp_users (administrator), bob in w2_users (editor). */
    public static final String ALICE_PASSWORD = "Wp.Secret-1", BOB_PASSWORD = "Wp.Bob-2";
    static final String DIR = System.getProperty("java.io.tmpdir") + "/ralroto-mariadb";
    private static boolean started;

    private MariaDb() {
    }

    /** WordPressSecurityProvider properties for the tables with this prefix. */
    public static Map<String, Object> wordpress(String tablePrefix) {
        Map<String, Object> p = new HashMap<>();
        p.put("bindstr", URL);
        p.put("service.acctname", USER);
        p.put("service.password", PASSWORD);
        p.put("table.prefix", tablePrefix);
        p.put("domain.dns.name", "example.test");
        p.put("domain.netbios.name", "EXAMPLE");
        return p;
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        Process p = new ProcessBuilder("bash", "src/test/sh/mariadb.sh", "start", DIR, "" + PORT).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("MariaDB testbed did not start");
        long pid = Long.parseLong(Files.readString(Path.of(DIR, "mariadbd.pid")).trim());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(h -> {
            h.destroy();
            try {
                h.onExit().get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                h.destroyForcibly();
            }
        })));
        started = true;
    }
}
