/*
 * A Windows security identifier, in the field layout of rpc.sid_t. The binary form (MS-DTYP
 * 2.4.2.2) is revision, sub-authority count, a 6-byte big-endian identifier authority, then the
 * sub-authorities as 32-bit little-endian words; the string form is S-R-A-S1-S2-... with the
 * authority in decimal below 2^32 and in hex above. Equality covers only the identifier, not the
 * type or names a SID may carry.
 */
package ralroto.util;

import ralroto.dcerpc.rpc;

/**
 * A Windows SID.
 */
public class SID {

	public byte revision;
	public byte sub_authority_count;
	public byte[] identifier_authority = new byte[6];
	public int[] sub_authority;

	/**
	 * SID_NAME_USE type and the names a lookup returned with it, when known.
	 */
	public int type;
	public String domainName;
	public String acctName;

	/**
	 * Decodes the binary form at si of src.
	 */
	public SID(byte[] src, int si) {
		revision = src[si];
		sub_authority_count = src[si + 1];
		System.arraycopy(src, si + 2, identifier_authority, 0, 6);
		sub_authority = new int[sub_authority_count & 0xFF];
		for (int i = 0; i < sub_authority.length; i++)
			sub_authority[i] = Encdec.dec_uint32le(src, si + 8 + 4 * i);
	}

	/**
	 * Parses the S-1-... string form.
	 */
	public SID(String str) {
		String[] parts = str.split("-");
		if (parts.length < 3 || !parts[0].equalsIgnoreCase("S"))
			throw new IllegalArgumentException("Bad SID: " + str);
		revision = Byte.parseByte(parts[1]);
		long auth = parts[2].startsWith("0x") ? Long.parseLong(parts[2].substring(2), 16)
				: Long.parseLong(parts[2]);
		for (int i = 5; i >= 0; i--, auth >>= 8)
			identifier_authority[i] = (byte)auth;
		sub_authority = new int[parts.length - 3];
		sub_authority_count = (byte)sub_authority.length;
		for (int i = 0; i < sub_authority.length; i++)
			sub_authority[i] = (int)Long.parseLong(parts[i + 3]);
	}

	/**
	 * A SID decoded from NDR with its SID_NAME_USE type and names; decrementAuthority drops the
	 * last sub-authority (a RID), giving the domain SID.
	 */
	public SID(rpc.sid_t sid, int type, String domainName, String acctName, boolean decrementAuthority) {
		this.revision = sid.revision;
		this.identifier_authority = sid.identifier_authority;
		this.sub_authority_count = (byte)(sid.sub_authority_count - (decrementAuthority ? 1 : 0));
		this.sub_authority = new int[sub_authority_count & 0xFF];
		System.arraycopy(sid.sub_authority, 0, sub_authority, 0, sub_authority.length);
		this.type = type;
		this.domainName = domainName;
		this.acctName = acctName;
	}

	/**
	 * The SID of rid relative to domain.
	 */
	public SID(SID domain, int rid) {
		revision = domain.revision;
		identifier_authority = domain.identifier_authority;
		sub_authority_count = (byte)(domain.sub_authority_count + 1);
		sub_authority = new int[sub_authority_count & 0xFF];
		System.arraycopy(domain.sub_authority, 0, sub_authority, 0, sub_authority.length - 1);
		sub_authority[sub_authority.length - 1] = rid;
	}

	/**
	 * The binary form.
	 */
	public byte[] toByteArray() {
		byte[] dst = new byte[8 + 4 * sub_authority.length];
		dst[0] = revision;
		dst[1] = sub_authority_count;
		System.arraycopy(identifier_authority, 0, dst, 2, 6);
		for (int i = 0; i < sub_authority.length; i++)
			Encdec.enc_uint32le(sub_authority[i], dst, 8 + 4 * i);
		return dst;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SID))
			return false;
		SID sid = (SID)obj;
		return revision == sid.revision
				&& java.util.Arrays.equals(identifier_authority, sid.identifier_authority)
				&& java.util.Arrays.equals(sub_authority, sid.sub_authority);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(sub_authority) ^ identifier_authority[5];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("S-").append(revision & 0xFF).append('-');
		if (identifier_authority[0] != 0 || identifier_authority[1] != 0) {
			sb.append("0x").append(Hexdump.toHexString(identifier_authority, 0, 12));
		} else {
			sb.append(Encdec.dec_uint32be(identifier_authority, 2) & 0xFFFFFFFFL);
		}
		for (int i = 0; i < sub_authority.length; i++)
			sb.append('-').append(sub_authority[i] & 0xFFFFFFFFL);
		return sb.toString();
	}
}
