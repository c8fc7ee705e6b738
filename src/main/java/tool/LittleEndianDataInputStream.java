/*
 * Reads primitive values from a wrapped stream in little-endian order, least significant byte
 * first, using Java sizes: 2-byte short and char, 4-byte int and 8-byte long. Every multi-byte
 * read goes byte by byte through readUnsignedByte, so a stream that ends in the middle of a value
 * throws EOFException. readLine and readUTF are not supported.
 */
package tool;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A DataInput with Java sizes, little endian; EOFException at the end of the stream. */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput {
	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Byte i is shifted left by 8*i, so bytes 0x34 then 0x12 with len 2 give 0x1234; the cast to
	 * long before shifting keeps shifts of up to 56 bits from wrapping.
	 */
	private long readBytes(int len) throws IOException {
		long v = 0;
		for (int i = 0; i < len; i++)
			v |= (long) readUnsignedByte() << (8 * i);
		return v;
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		// DataInputStream repeats short reads until len bytes have arrived, and throws
		// EOFException if the stream ends first.
		new DataInputStream(in).readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		// skip may skip fewer than n bytes, and its count is returned as it stands.
		return (int) skip(n);
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/**
	 * The cast keeps the low 16 bits with their sign, so bytes 0xFF, 0xFF read as -1 here but as
	 * 65535 in readUnsignedShort.
	 */
	public short readShort() throws IOException {
		return (short) readBytes(2);
	}

	public int readUnsignedShort() throws IOException {
		return (int) readBytes(2);
	}

	public char readChar() throws IOException {
		return (char) readBytes(2);
	}

	public int readInt() throws IOException {
		return (int) readBytes(4);
	}

	public long readLong() throws IOException {
		return readBytes(8);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}

	public String readUTF() throws IOException {
		throw new UnsupportedOperationException();
	}
}
