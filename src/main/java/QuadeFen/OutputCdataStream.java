package QuadeFen;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the controller's C types little endian: char 1 byte, int 2 bytes, long 4 bytes.
 */
public class OutputCdataStream extends FilterOutputStream {
	public OutputCdataStream(OutputStream out) {
		super(out);
	}

	public void writeCChar(int v) throws IOException {
		out.write(v);
	}

	public void writeCInt(int v) throws IOException {
		writeBytes(v, 2);
	}

	public void writeCLong(long v) throws IOException {
		writeBytes(v, 4);
	}

	private void writeBytes(long v, int len) throws IOException {
		for (int i = 0; i < len; i++, v >>= 8)
			out.write((int) v);
	}
}
