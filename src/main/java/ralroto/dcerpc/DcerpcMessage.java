package ralroto.dcerpc;

import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;
import ralroto.dcerpc.ndr.NdrObject;

/**
 * One RPC call: encode_in marshals the [in] parameters as the request stub, decode_out reads the
 * [out] parameters from the response stub. DcerpcHandle adds the PDU headers.
 */
public abstract class DcerpcMessage extends NdrObject {

    public abstract int getOpnum();
    public abstract void encode_in(NdrBuffer dst) throws NdrException;
    public abstract void decode_out(NdrBuffer src) throws NdrException;

    public void encode(NdrBuffer dst) throws NdrException {
        encode_in(dst);
    }
    public void decode(NdrBuffer src) throws NdrException {
        decode_out(src);
    }
}
