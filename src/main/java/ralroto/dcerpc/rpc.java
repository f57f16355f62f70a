package ralroto.dcerpc;

import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;
import ralroto.dcerpc.ndr.NdrObject;

/**
 * Base RPC types (MS-DTYP): counted UTF-16 string, SID and UUID.
 */
public class rpc {

    /**
     * RPC_UNICODE_STRING: length and maximum_length in bytes, buffer in 16-bit units.
     */
    public static class unicode_string {
        public short length;
        public short maximum_length;
        public short[] buffer;
    }

    /**
     * RPC_SID: the conformance (sub-authority count) comes first, then revision, count, the 6-byte
     * big-endian identifier authority and the sub-authorities.
     */
    public static class sid_t extends NdrObject {
        public byte revision;
        public byte sub_authority_count;
        public byte[] identifier_authority;
        public int[] sub_authority;

        public void encode(NdrBuffer dst) throws NdrException {
            dst.align(4);
            int count = sub_authority_count & 0xFF;
            dst.enc_ndr_long(count);
            dst.enc_ndr_small(revision);
            dst.enc_ndr_small(sub_authority_count);
            for (int i = 0; i < 6; i++) dst.enc_ndr_small(identifier_authority[i]);
            for (int i = 0; i < count; i++) dst.enc_ndr_long(sub_authority[i]);
        }
        public void decode(NdrBuffer src) throws NdrException {
            src.align(4);
            int size = src.dec_ndr_long();
            revision = (byte)src.dec_ndr_small();
            sub_authority_count = (byte)src.dec_ndr_small();
            if (size < 0 || size > 15 || size != (sub_authority_count & 0xFF)) {
                throw new NdrException("invalid array conformance");
            }
            identifier_authority = new byte[6];
            for (int i = 0; i < 6; i++) identifier_authority[i] = (byte)src.dec_ndr_small();
            sub_authority = new int[size];
            for (int i = 0; i < size; i++) sub_authority[i] = src.dec_ndr_long();
        }
    }

    /**
     * UUID / GUID: the first three fields little-endian, clock sequence and node as bytes.
     */
    public static class uuid_t {
        public int time_low;
        public short time_mid;
        public short time_hi_and_version;
        public byte clock_seq_hi_and_reserved;
        public byte clock_seq_low;
        public byte[] node;
    }
}
