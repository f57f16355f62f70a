package ralroto.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import ralroto.util.Encdec;
import ralroto.util.Hexdump;

/**
 * A read/write indexed flip-flop buffer optimized for reading and writing network streams.
 */
public class ByteBuffer {

	/**
	 * The master buffer.
	 */
	protected ByteBuffer master = this;

	/**
	 * The internal byte buffer.
	 */
	protected byte[] buf;
	protected int start;
	protected int db, di, de, frame;

	/**
	 * Construct a new ByteBuffer initialized with the specified byte array. Afterwards the <code>getLength</code>
	 * method will return <code>len</code>. All data bytes preceding <code>off</code> are ignored and not
	 * returned by <code>write</code> or <code>shift</code>. Subsequent encoding will be appended to the data
	 * already in the buffer.
	 *
	 * @param buf The byte array to use or <code>null</code>.
	 * @param off The offset into the byte array where the initial data begins.
	 * @param len The length of data in the byte array.
	 */
	public ByteBuffer(byte[] buf, int off, int len) {
		this.buf = buf == null ? new byte[64] : buf;
		this.start = 0;
		this.db = off;
		this.di = off;
		this.de = off + len;
		this.frame = 0;
	}

	/**
	 * Construct a new empty ByteBuffer.
	 */
	public ByteBuffer() {
		this(null, 0, 0);
	}

	/**
	 * Reset the byte buffer so that it contains zero bytes.
	 */
	public void reset() {
		this.db = 0;
		this.di = 0;
		this.de = 0;
		this.frame = 0;
	}

	/**
	 * Create a derived ByteBuffer. When a ByteBuffer is derived from another there is no distincition from the
	 * derived buffer and the buffer it was derived from; the purposed is convenience with respect to the <code>setStart</code>,
	 * <code>setIndex</code> and <code>setFrame</code> methods.
	 *
	 * @param index The index to apply to the newly derived ByteBuffer.
	 * @return The newly derived ByteBuffer.
	 */
	public ByteBuffer derive(int index) {
		// The derived buffer shares the master's array but has its own index; db and de start at
		// the given position relative to the master's start.
		ByteBuffer bb = new ByteBuffer(this.master.buf, this.master.start+index, 0);
		// Length, start, frame and compaction all go through master, so only di is private to the
		// derived buffer.
		bb.master = this.master;
		return bb;
	}

	/**
	 * Return the internal byte array. <p> Changes to this byte array will be reflected by the ByteBuffer.
	 *
	 * @return the internal byte array.
	 */
	public byte[] getBuffer() {
		return this.master.buf;
	}

	/**
	 * Set the buffer's start location for start relative operations to the current encoding/decoding index. The start
	 * location may not be behind the data base index because doing so will cause the the data bytes between the the
	 * start location and the data base index to not be returned by write operations before the basing the buffer start
	 * at those locations again.
	 */
	public void setStart() {
		this.master.start = this.di;
	}

	/**
	 * Return the bufer's start offset relative to the underlying byte array.
	 *
	 * @return The buffer's start offset relative to the underlying byte array.
	 */
	public int getStart() {
		return this.master.start;
	}

	/**
	 * Set the current encoding/decoding index relative to the start of the buffer. This method sets the index of the
	 * next byte that will be encoded or decoded.
	 *
	 * @param index The index into the byte buffer relative to the buffer's start.
	 */
	public void setIndex(int index) {
		// Only di is per-instance; start comes from the master, so moving the start shifts the
		// meaning of every later setIndex.
		this.di = this.master.start + index;
	}

	/**
	 * Return the current encoding/decoding index relative to the start of the buffer.
	 *
	 * @return The current encoding/decoding index relative to the start of the buffer.
	 */
	public int getIndex() {
		return this.di - this.master.start;
	}

	/**
	 * Set the buffer's write/read frame marker. The frame marker is adjusted so that after successive operations it can
	 * be easier to decode information into different fields of, for example, a header.
	 *
	 * @param index The index into the byte buffer.
	 */
	public void setFrame(int index) {
		// Uses this.start, not master.start, so on a derived buffer the frame is relative to that
		// buffer's own start field (zero unless set).
		this.master.frame = this.start + index;
	}

	/**
	 * Return the buffer's write/read frame marker.
	 *
	 * @return The offset of the write/read frame marker within the buffer.
	 */
	public int getFrame() {
		return this.master.frame - this.start;
	}

	/**
	 * Return the encoded length of the buffer. The buffer's length is defined as the difference between the buffer's
	 * end marker and buffer's shift marker.
	 *
	 * @return The encoded length of the buffer.
	 */
	public int getLength() {
		return this.master.de - this.master.db;
	}

	/**
	 * Return the number of bytes at the end of the buffer available for encoding.
	 *
	 * @return The number of bytes available at the end of the buffer for further encoding.
	 */
	public int getTailspace() {
		return this.master.buf.length - this.master.de;
	}

	/**
	 * Return the number of bytes available to decode. The number of bytes available to decode is dependent upon the
	 * current decoding index.
	 *
	 * @return The number of bytes available to decode.
	 */
	public int getRemaining() {
		return this.master.de - this.di;
	}

	/**
	 * Ensure at least <code>len</code> many bytes can be encoded into the ByteBuffer. This method ensures that at least
	 * <code>len</code> many bytes are available at the current encoding index by increasing the size of the internal
	 * byte array if necessary.
	 *
	 * @param len The number of bytes which need to be available for encoding.
	 */
	protected void ensureSpace(int len) {
		int newsize = this.master.buf.length;

		// Doubles until the index plus len fits, e.g. a 64-byte array needing 100 bytes at index
		// 90 grows to 128 then 256. A zero-length array would loop forever.
		while (newsize < this.di + len)
			newsize *= 2;

		if (newsize > this.master.buf.length) {
			byte[] tmp = new byte[newsize];
			int n = this.master.de;
			// Copies only up to the end marker, capped at the old array length, so bytes past de
			// are not carried into the new array.
			if (this.master.buf.length < n) n = this.master.buf.length;
			System.arraycopy(this.master.buf, 0, tmp, 0, n);
			// The new array is installed on the master, so every derived buffer sees it through
			// master.buf.
			this.master.buf = tmp;
		}
	}

	/**
	 * Advance the encoding/decoding index by <code>n</code>.
	 *
	 * @param n The number of bytes to advance the index by.
	 */
	public void advance(int n) {
		this.di += n;

		// Encoding past the end extends the data; moving backwards leaves de alone, so rewriting a
		// header does not truncate the body.
		if (this.di > this.master.de)
			this.master.de = this.di;
	}

	/**
	 * Align the encoding/decoding index to the specified power of two boundary. When the alignment is performed any
	 * extraneous bytes are ignored and not returned by <code>write</code> or <code>shift</code>.
	 *
	 * @param boundary A power of two boundary to align to.
	 * @return The number of bytes the alignment advanced by.
	 */
	public int align(int boundary) {
		int m = boundary-1;
		int i = this.di - this.master.start;
		// Rounds the start-relative index up to the boundary; boundary must be a power of two.
		// Example: index 13, boundary 8 gives 16, so n is 3.
		int n = ((i+m)&~m) - i;
		this.advance(n);
		return n;
	}

	/**
	 * Align the encoding/decoding index to the specified power of two boundary. When the alignment is performed any
	 * extraneous bytes are ignored and not returned by <code>write</code> or <code>shift</code>. Any new bytes will
	 * be initialized with the value of <code>value</code>.
	 *
	 * @param boundary A power of two boundary to align to.
	 * @param value The byte value that any new bytes will be initialized with.
	 * @return The number of bytes the alignment advanced by.
	 */
	public int align(int boundary, byte value) {
		int n = this.align(boundary);
		// align has already advanced di, so this space check is against the new index and does not
		// grow the array for the fill.
		this.ensureSpace(n);

		// Fills the n bytes just skipped, which lie behind the advanced index.
		for (int i = n; i > 0; i--)
			this.master.buf[this.di-i] = value;

		return n;
	}

	//
	// Byte/byte-array Encode/Decode
	//

	/**
	 * Encode <code>len</code> many bytes to the ByteBuffer from <code>src</code> starting at <code>off</code>. If
	 * necessary the byte buffer's internal byte array is resized and the old bytes are copied to a new one.
	 *
	 * @param src The source byte array.
	 * @param off The offset in the source byte array where the encoding begins.
	 * @param len The number of bytes to encode.
	 * @see #ensureSpace(int)
	 */
	public void encodeBytes(byte[] src, int off, int len) throws EncodingException {
		this.ensureSpace(len);
		// The index is checked only after the copy succeeds, so a failed arraycopy leaves di and
		// de unchanged.
		System.arraycopy(src, off, this.master.buf, this.di, len);
		this.advance(len);
	}

	/**
	 * Decode <code>len</code> many bytes from the ByteBuffer starting at the current decoding index into
	 * <code>dst</code> starting at <code>off</code>.
	 *
	 * @param dst The destination byte array.
	 * @param off The offset in the destination byte array to start storing the decoded bytes into.
	 * @param len The number of bytes to decode from the ByteBuffer.
	 * @see #advance(int)
	 */
	public void decodeBytes(byte[] dst, int off, int len) throws EncodingException {
		// check if a buffer underflow will occur
		if (this.di + len > this.master.de)
			throw new EncodingException("Cannot decode beyond the end of the buffer");

		// check if an array index overflow will occur or an underflow has occurred
		if (this.di < 0 || this.di > this.master.buf.length || off < 0 || off > dst.length || off+len > dst.length)
			throw new EncodingException(
					String.format("buf.length=%d,di=%d,dst.length=%d,off=%d,len=%d", this.master.buf.length, this.di, dst.length, off, len));

		// Both checks above run first, so a rejected decode leaves the index unmoved.
		System.arraycopy(this.master.buf, this.di, dst, off, len);
		this.advance(len);
	}

	//
	// Primitive Encode/Decode
	//

    /**
     * Encode the lower 8 bits of <code>u8</code> to the ByteBuffer. If necessary the byte buffer's internal byte array
     * is resized and the old bytes are copied to a new one.
     *
     * @param u8 The 8-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
    public void encodeUint8(int u8) {
    	this.ensureSpace(1);
    	this.master.buf[this.di] = (byte)u8;
    	this.advance(1);
    }

    /**
     * Encode the lower 16 bits of <code>u16</code> to the ByteBuffer in little endian order. If necessary the byte
     * buffer's internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u16 The 16-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
	public void encodeUint16le(int u16) {
		this.ensureSpace(2);
		Encdec.enc_uint16le((short)u16, this.master.buf, this.di);
		this.advance(2);
	}

    /**
     * Encode the lower 16 bits of <code>u16</code> to the ByteBuffer in big endian order. If necessary the byte
     * buffer's internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u16 The 16-bits to be encoded to the ByteBuffer.
     */
	public void encodeUint16be(int u16) {
		this.ensureSpace(2);
		Encdec.enc_uint16be((short)u16, this.master.buf, this.di);
		this.advance(2);
	}

    /**
     * Encode 32-bits of <code>u32</code> to the ByteBuffer in little endian order. If necessary the byte buffer's
     * internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u32 The 32-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
	public void encodeUint32le(int u32) {
		this.ensureSpace(4);
		Encdec.enc_uint32le(u32, this.master.buf, this.di);
		this.advance(4);
	}

    /**
     * Encode 32-bits of <code>u32</code> to the ByteBuffer in big endian order. If necessary the byte buffer's
     * internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u32 The 32-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
	public void encodeUint32be(int u32) {
		this.ensureSpace(4);
		Encdec.enc_uint32be(u32, this.master.buf, this.di);
		this.advance(4);
	}

    /**
     * Encode 64-bits of <code>u64</code> to the ByteBuffer in little endian order. If necessary the byte buffer's
     * internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u64 The 64-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
	public void encodeUint64le(long u64) {
		this.ensureSpace(8);
		Encdec.enc_uint64le(u64, this.master.buf, this.di);
		this.advance(8);
	}

    /**
     * Encode 64-bits of <code>u64</code> to the ByteBuffer in big endian order. If necessary the byte buffer's
     * internal byte array is resized and the old bytes are copied to a new one.
     *
     * @param u64 The 64-bits to be encoded to the ByteBuffer.
     * @see #ensureSpace(int)
     */
	public void encodeUint64be(long u64) {
		this.ensureSpace(8);
		Encdec.enc_uint64be(u64, this.master.buf, this.di);
		this.advance(8);
	}

    /**
     * Decode the next 8-bits in the ByteBuffer.
     *
     * @return The leading 8-bits in the ByteBuffer.
     */
    public byte decodeUint8() {
    	// Decoders do not check against de; reading past the end of the array throws
    	// ArrayIndexOutOfBoundsException instead of EncodingException.
    	int u8 = this.master.buf[this.di] & 0xff;
    	this.advance(1);
    	return (byte)u8;
    }

    /**
     * Decode the next 16-bits in the ByteBuffer in little endian order.
     *
     * @return The leading 16-bits in the ByteBuffer.
     */
    public int decodeUint16le() {
    	// Masks off sign extension so the result is 0..65535.
    	int u16 = Encdec.dec_uint16le(this.master.buf, this.di) & 0xffff;
    	this.advance(2);
    	return u16;
    }

    /**
     * Decode the next 16-bits in the ByteBuffer in big endian order.
     *
     * @return The leading 16-bits in the ByteBuffer.
     */
    public int decodeUint16be() {
    	int u16 = Encdec.dec_uint16be(this.master.buf, this.di) & 0xffff;
    	this.advance(2);
    	return u16;
    }

    /**
     * Decode the next 32-bits in the ByteBuffer in little endian order.
     *
     * @return The leading 32-bits in the ByteBuffer.
     */
    public int decodeUint32le() {
    	int u32 = Encdec.dec_uint32le(this.master.buf, this.di);
    	this.advance(4);
    	return u32;
    }

    /**
     * Decode the next 32-bits in the ByteBuffer in big endian order.
     *
     * @return The leading 32-bits in the ByteBuffer.
     */
    public int decodeUint32be() {
    	int u32 = Encdec.dec_uint32be(this.master.buf, this.di);
    	this.advance(4);
    	return u32;
    }

    /**
     * Decode the next 64-bits in the ByteBuffer in little endian order.
     *
     * @return The leading 64-bits in the ByteBuffer.
     */
    public long decodeUint64le() {
    	long u64 = Encdec.dec_uint64le(this.master.buf, this.di);
    	this.advance(8);
    	return u64;
    }

    /**
     * Decode the next 64-bits in the ByteBuffer in big endian order.
     *
     * @return The leading 64-bits in the ByteBuffer.
     */
    public long decodeUint64be() {
    	long u64 = Encdec.dec_uint64be(this.master.buf, this.di);
    	this.advance(8);
    	return u64;
    }

	/**
	 * Compact the buffer. Any shifted bytes are removed from the buffer. If the shift location is within the buffer but
	 * not at the beginning, only the bytes to its left are removed (the shifted bytes); the current encoding/decoding
	 * position is adjusted appropriately so that it continues to reflect the appropriate position within the buffer.
	 *
	 * @see #shift(int, boolean)
	 */
	public void compact() {
		if (this.master.db > 0)
		{
			// Moves the unshifted data to offset 0 and shifts every marker down by the same amount
			// so relative positions hold. Example: db=10, de=30 gives 20 bytes at 0 to 20.
			int off = this.master.db;
			int len = this.master.de - this.master.db;

			if (len > 0)
				System.arraycopy(this.master.buf, off, this.master.buf, 0, len);

			// start can go negative if it was before db; start-relative indexes stay valid.
			this.master.start -= off;
			this.master.db = 0;
			this.master.di -= off;
			this.master.de = len;
			this.master.frame -= off;
		}
	}

	/**
	 * Write encoded bytes from the ByteBuffer out an OutputStream.
	 *
	 * @param out The OutputStream to write the encoded bytes to.
	 * @param index The index relative to the buffer's start where any extraneous bufferred bytes to write up to.
	 * @param advance <code>true</code> if the shift index should be advanced by the number of written bytes.
	 * @return The number of written bytes.
	 * @throws IOException if the write fails.
	 */
	public int write(OutputStream out, int index, boolean advance)
			throws IOException
	{
		// Length runs from the shift marker to index relative to this buffer's start; zero or
		// negative means nothing is written and db is not moved.
		int len = this.start+index - this.master.db;

		if (len > 0)
		{
			// A null stream still reports and optionally advances, so the bytes can be dropped
			// without output.
			if (out != null)
				out.write(this.master.buf, this.master.db, len);

			if (advance)
				this.master.db += len;
		}

		return len;
	}

	/**
	 * Shift the encoded bytes within the ByteBuffer. <p> The shift operation marks a section of the buffer (from the
	 * previous shift position to <code>index</code> relative to the buffer's start) for removal. When the optional
	 * compact boolean is <code>true</code> those bytes will be removed, but if the compact boolean is <code>false</code>
	 * then a subsequent shift or compact will ultimately remove the bytes. When the compact boolean is
	 * <code>false</code>, the benefit of this usage is when requesting large amounts of data, it requires fewer slow
	 * memory copies.
	 *
	 * @param index The index relative to the beginning of the ByteBuffer.
	 * @param compact <code>true</code> if the ByteBuffer should be compacted after the shift.
	 * @return The number of bytes shifted
	 */
	public int shift(int index, boolean compact) {
		// Like write but only moves db; with compact false the bytes stay in the array until a
		// later compact.
		int len = this.start+index - this.master.db;

		if (len > 0) {
			this.master.db += len;
			if (compact) this.compact();
		}

		return len;
	}

	/**
	 * Read bytes from an InputStream into the ByteBuffer starting at the end index up to the buffer's length.
	 *
	 * @param in The InputStream to read the bytes from.
	 * @return The number of bytes read from the InputStream or zero if no bytes were read.
	 * @throws IOException if the InputStream read fails.
	 */
	public int read(InputStream in) throws IOException {
		// Only fills the existing tail space; it never grows the array, so a full buffer returns 0
		// without reading.
		int len = this.master.buf.length - this.master.de;

		if (len > 0) {
			// A read of -1 at end of stream is returned as-is and leaves de untouched.
			len = in.read(this.master.buf, this.master.de, len);

			if (len > 0)
				this.master.de += len;
		}

		return len;
	}

	/**
	 * Return a copy of the buffer.
	 *
	 * @return A copy of the buffer.
	 */
	public byte[] toByteArray() {
		int size = this.getLength();
		byte[] ret = new byte[size];
		// Copies the getLength bytes that start at the shift marker db.
		System.arraycopy(this.master.buf, this.master.db, ret, 0, size);
		return ret;
	}

	/**
	 * Hexdump data from a ByteBuffer.
	 *
	 * @param output A PrintStream where to print the dump.
	 * @param offset A relative ByteBuffer offset.
	 * @param length The number of bytes to dump.
	 */
	public void hexdump(PrintStream output, int offset, int length) {
		Hexdump.hexdump(output, this.master.buf, this.start+offset, length);
	}

	@Override
	public String toString() {
		return ("start=" + this.master.start) + "," + ("db=" + this.master.db) + "," + ("di=" + this.di) + ","
		       + ("de=" + this.master.de) + "," + ("frame=" + this.master.frame);
	}
}
