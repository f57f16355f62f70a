package ralroto.dcerpc.ndr;

import java.io.IOException;

/**
 * Malformed or out-of-range NDR data.
 */
public class NdrException extends IOException {

    public NdrException(String msg) {
        super(msg);
    }
}
