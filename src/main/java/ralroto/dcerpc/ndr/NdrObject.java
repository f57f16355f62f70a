package ralroto.dcerpc.ndr;

/**
 * A type marshalled with NDR (C706 chapter 14): encode writes its inline part at the buffer's index
 * and its pointer targets to the buffer's deferred buffer; decode reads them back in that order.
 */
public abstract class NdrObject {

    public abstract void encode(NdrBuffer dst) throws NdrException;
    public abstract void decode(NdrBuffer src) throws NdrException;
}
