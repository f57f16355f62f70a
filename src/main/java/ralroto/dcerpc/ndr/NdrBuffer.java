package ralroto.dcerpc.ndr;

/**
 * NDR little-endian transfer syntax over a byte array (C706 chapter 14). Every primitive is aligned
 * to its own size relative to start. A buffer made by the constructor is its own deferred buffer, so
 * pointer targets follow the inline data written before them. A derived buffer shares the array and
 * the deferred buffer but keeps its own index, which is how fixed slots are back-filled and arrays of
 * structures are written inline while their targets go after the whole array.
 */
public class NdrBuffer {

    public byte[] buf;
    public int start;
    public int index;
    public NdrBuffer deferred;
    int referent;

    public NdrBuffer(byte[] buf, int start) {
        this.buf = buf;
        this.start = this.index = start;
        this.deferred = this;
    }

    public NdrBuffer derive(int idx) {
        NdrBuffer nb = new NdrBuffer(buf, start);
        nb.index = idx;
        nb.deferred = deferred;
        return nb;
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    /**
     * Bytes from start to the index, which after a top-level encode is the length of the data.
     */
    public int getLength() {
        return index - start;
    }

    public void advance(int n) {
        index += n;
    }
    /**
     * Skips to the next multiple of boundary from start; skipped bytes are zeroed.
     */
    public int align(int boundary) {
        int n = (index - start) % boundary;
        if (n != 0) {
            n = boundary - n;
            for (int i = 0; i < n; i++) buf[index + i] = 0;
            index += n;
        }
        return n;
    }

    public void enc_ndr_small(int s) {
        buf[index++] = (byte)s;
    }
    public int dec_ndr_small() {
        return buf[index++] & 0xFF;
    }
    public void enc_ndr_short(int s) {
        align(2);
        buf[index++] = (byte)s;
        buf[index++] = (byte)(s >> 8);
    }
    public int dec_ndr_short() {
        align(2);
        int s = (buf[index] & 0xFF) | (buf[index + 1] & 0xFF) << 8;
        index += 2;
        return s;
    }
    public void enc_ndr_long(int l) {
        align(4);
        for (int i = 0; i < 4; i++) buf[index++] = (byte)(l >> (8 * i));
    }
    public int dec_ndr_long() {
        align(4);
        int l = 0;
        for (int i = 0; i < 4; i++) l |= (buf[index++] & 0xFF) << (8 * i);
        return l;
    }
    public void enc_ndr_hyper(long h) {
        align(8);
        for (int i = 0; i < 8; i++) buf[index++] = (byte)(h >> (8 * i));
    }
    public long dec_ndr_hyper() {
        align(8);
        long h = 0L;
        for (int i = 0; i < 8; i++) h |= (buf[index++] & 0xFFL) << (8 * i);
        return h;
    }

    /**
     * Conformant varying UTF-16 string with its terminating zero: max count, offset 0, actual count.
     */
    public void enc_ndr_string(String s) {
        int n = s.length() + 1;
        enc_ndr_long(n);
        enc_ndr_long(0);
        enc_ndr_long(n);
        for (int i = 0; i < n - 1; i++) enc_ndr_short(s.charAt(i));
        enc_ndr_short(0);
    }
    public String dec_ndr_string() throws NdrException {
        dec_ndr_long();
        int offset = dec_ndr_long();
        int n = dec_ndr_long();
        if (offset != 0 || n < 0 || n > 0xFFFF || index + 2 * n > buf.length) {
            throw new NdrException("invalid string conformance");
        }
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) chars[i] = (char)dec_ndr_short();
        if (n > 0 && chars[n - 1] == 0) n--;
        return new String(chars, 0, n);
    }

    /**
     * A pointer's referent id: 0 for null, otherwise an id unique within this encoding. Only unique
     * and full pointers (type 1) are sent this way; reference pointers have no id on the wire.
     */
    public void enc_ndr_referent(Object obj, int type) {
        int id = 0;
        if (obj != null) {
            deferred.referent += 4;
            id = 0x20000 + deferred.referent;
        }
        enc_ndr_long(id);
    }
}
