/*
 * A DCE UUID in the field layout of rpc.uuid_t, with the usual
 * xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx string form.
 */
package ralroto.util;

import ralroto.dcerpc.rpc;

/**
 * A DCE/Microsoft GUID.
 */
public class UUID {

	public int time_low;
	public short time_mid;
	public short time_hi_and_version;
	public byte clock_seq_hi_and_reserved;
	public byte clock_seq_low;
	public byte[] node = new byte[6];

	public UUID(String str) {
		time_low = (int)Long.parseLong(str.substring(0, 8), 16);
		time_mid = (short)Integer.parseInt(str.substring(9, 13), 16);
		time_hi_and_version = (short)Integer.parseInt(str.substring(14, 18), 16);
		clock_seq_hi_and_reserved = (byte)Integer.parseInt(str.substring(19, 21), 16);
		clock_seq_low = (byte)Integer.parseInt(str.substring(21, 23), 16);
		for (int i = 0; i < 6; i++)
			node[i] = (byte)Integer.parseInt(str.substring(24 + 2 * i, 26 + 2 * i), 16);
	}

	public UUID(rpc.uuid_t uuid) {
		time_low = uuid.time_low;
		time_mid = uuid.time_mid;
		time_hi_and_version = uuid.time_hi_and_version;
		clock_seq_hi_and_reserved = uuid.clock_seq_hi_and_reserved;
		clock_seq_low = uuid.clock_seq_low;
		node = uuid.node;
	}

	@Override
	public String toString() {
		return Hexdump.toHexString(time_low, 8) + '-' +
				Hexdump.toHexString(time_mid, 4) + '-' +
				Hexdump.toHexString(time_hi_and_version, 4) + '-' +
				Hexdump.toHexString(clock_seq_hi_and_reserved, 2) +
				Hexdump.toHexString(clock_seq_low, 2) + '-' +
				Hexdump.toHexString(node, 0, 12);
	}
}
