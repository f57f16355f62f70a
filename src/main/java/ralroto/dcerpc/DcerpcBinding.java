package ralroto.dcerpc;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed binding string PROTOCOL:SERVER[ENDPOINT], e.g. ncacn_ip_tcp:10.0.0.1[netlogon] or
 * ncacn_np:10.0.0.1[\PIPE\NETLOGON]. The endpoint names the interface (a pipe name is reduced to
 * its last component, lower case); for ncacn_ip_tcp its port is asked of the endpoint mapper.
 */
public class DcerpcBinding {

    static final Map INTERFACES = new HashMap();
    static {
        INTERFACES.put("epmapper", "e1af8308-5d1f-11c9-91a4-08002b14a0fa:3.0");
    }

    /**
     * Registers an interface by endpoint name; syntax is "uuid:major.minor".
     */
    public static void addInterface(String name, String syntax) {
        synchronized (INTERFACES) {
            INTERFACES.put(name, syntax);
        }
    }

    String proto;
    String server;
    String endpoint;
    String name;
    byte[] uuid;
    int major, minor;

    DcerpcBinding(String proto, String server, String endpoint) throws DcerpcException {
        this.proto = proto;
        this.server = server;
        this.endpoint = endpoint;
        name = endpoint.substring(endpoint.lastIndexOf('\\') + 1).toLowerCase();
        String syntax;
        synchronized (INTERFACES) {
            syntax = (String)INTERFACES.get(name);
        }
        if (syntax == null) {
            throw new DcerpcException("Unknown DCERPC interface endpoint: " + endpoint);
        }
        int c = syntax.indexOf(':'), d = syntax.indexOf('.', c);
        uuid = encodeUuid(syntax.substring(0, c));
        major = Integer.parseInt(syntax.substring(c + 1, d));
        minor = Integer.parseInt(syntax.substring(d + 1));
    }

    static DcerpcBinding parse(String str) throws DcerpcException {
        int c = str.indexOf(':'), b = str.indexOf('[');
        if (c < 1 || b < c + 2 || !str.endsWith("]") || b + 2 >= str.length()) {
            throw new DcerpcException("Invalid binding URL: " + str);
        }
        return new DcerpcBinding(str.substring(0, c), str.substring(c + 1, b),
                str.substring(b + 1, str.length() - 1));
    }

    /**
     * The 16-byte NDR form of a UUID string: time_low, time_mid and time_hi little-endian, the
     * rest in order.
     */
    static byte[] encodeUuid(String str) {
        String hex = str.replace("-", "");
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] r = b.clone();
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
        for (int i = 0; i < 8; i++) r[i] = b[order[i]];
        return r;
    }

    public String toString() {
        return proto + ":" + server + "[" + endpoint + "]";
    }
}
