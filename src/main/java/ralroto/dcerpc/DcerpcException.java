package ralroto.dcerpc;

import java.io.IOException;

/**
 * A DCE/RPC protocol error: a fault or bind rejection from the server (with its status code), a
 * malformed PDU or binding string, or a failed security check.
 */
public class DcerpcException extends IOException {

    static final int[] CODES = {
        0x00000005, 0x000006d8, 0x000006f7, 0x00000721,
        0x1c010002, 0x1c010003, 0x1c01000b
    };
    static final String[] NAMES = {
        "nca_s_fault_access_denied", "nca_s_fault_cant_perform", "nca_s_fault_ndr",
        "nca_s_fault_sec_pkg_error", "nca_s_op_rng_error", "nca_s_unknown_if",
        "nca_s_proto_error"
    };

    int errorCode;

    public DcerpcException(String msg) {
        super(msg);
    }
    public DcerpcException(int errorCode) {
        super(getMessageByCode(errorCode));
        this.errorCode = errorCode;
    }

    static String getMessageByCode(int code) {
        String hex = "0x" + Integer.toHexString(code);
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) return NAMES[i] + " (" + hex + ")";
        }
        return "DCERPC fault " + hex;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
