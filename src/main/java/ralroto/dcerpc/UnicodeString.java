package ralroto.dcerpc;

/**
 * An rpc.unicode_string made from or read as a Java String. With zterm the terminating zero
 * character is part of the counted length.
 */
public class UnicodeString extends rpc.unicode_string {

    boolean zterm;

    public UnicodeString(rpc.unicode_string rus, boolean zterm) {
        this.length = rus.length;
        this.maximum_length = rus.maximum_length;
        this.buffer = rus.buffer;
        this.zterm = zterm;
    }
    public UnicodeString(String str, boolean zterm) {
        this.zterm = zterm;
        int len = str.length();
        int zt = zterm ? 1 : 0;
        length = maximum_length = (short)((len + zt) * 2);
        buffer = new short[len + zt];
        for (int i = 0; i < len; i++) buffer[i] = (short)str.charAt(i);
        if (zterm) buffer[len] = 0;
    }

    public String toString() {
        int len = (length & 0xFFFF) / 2 - (zterm ? 1 : 0);
        if (buffer == null || len <= 0) return "";
        char[] chars = new char[Math.min(len, buffer.length)];
        for (int i = 0; i < chars.length; i++) chars[i] = (char)buffer[i];
        return new String(chars);
    }
}
