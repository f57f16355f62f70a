package ralroto.dcerpc.msrpc;

import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;
import ralroto.dcerpc.ndr.NdrObject;

/**
 * SAMR types shared with Netlogon validation info (MS-SAMR GROUP_MEMBERSHIP).
 */
public class samr {

    /**
     * A group RID and its attributes, 8 bytes.
     */
    public static class SamrRidWithAttribute extends NdrObject {
        public int rid;
        public int attributes;

        public void encode(NdrBuffer dst) throws NdrException {
            dst.align(4);
            dst.enc_ndr_long(rid);
            dst.enc_ndr_long(attributes);
        }
        public void decode(NdrBuffer src) throws NdrException {
            src.align(4);
            rid = src.dec_ndr_long();
            attributes = src.dec_ndr_long();
        }
    }

    /**
     * count entries behind a unique pointer; netlogon.NetrSamInfo2 marshals it inline.
     */
    public static class SamrRidWithAttributeArray {
        public int count;
        public SamrRidWithAttribute[] rids;
    }
}
