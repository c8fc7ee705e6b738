/*
 * Writes shorts, ints and longs to the wrapped stream low byte first, so the short 0x1234 goes out
 * as 0x34 and then 0x12.
 */
package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** writeShort, writeInt and writeLong with Java sizes, little endian. */
public class LittleEndianDataOutputStream extends FilterOutputStream {
	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeShort(int v) throws IOException {
		writeBytes(v, 2);
	}

	public void writeInt(int v) throws IOException {
		writeBytes(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeBytes(v, 8);
	}

	/**
	 * OutputStream.write keeps only the low 8 bits of its argument, so each pass writes one byte
	 * and then shifts the next byte into place.
	 */
	private void writeBytes(long v, int len) throws IOException {
		for (int i = 0; i < len; i++, v >>= 8)
			out.write((int) v);
	}
}
