package newagent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.CRC32;

import tool.Tool;

/** A management client: builds wire messages (DESIGN.md) and reads the agent's messages. */
class Client implements AutoCloseable {
	final Socket so;
	final DataInputStream in;
	final OutputStream out;
	int requestId = 0;

	Client(Socket so) throws IOException {
		this.so = so;
		so.setSoTimeout(20000);
		in = new DataInputStream(so.getInputStream());
		out = so.getOutputStream();
	}

	Client() throws IOException {
		this(new Socket("127.0.0.1", 58632));
	}

	static byte[] message(int cmd, int requestId, int replySize, byte[] data) {
		byte[] m = new byte[44 + data.length];
		Tool.setValue(m, 0xAEFA, 0, 2);
		Tool.setValue(m, 40, 2, 2);
		Tool.setValue(m, cmd, 4, 2);
		Tool.setValue(m, requestId, 12, 4);
		Tool.setValue(m, replySize, 16, 4);
		Tool.setValue(m, data.length, 20, 4);
		System.arraycopy(data, 0, m, 40, data.length);
		CRC32 crc = new CRC32();
		crc.update(m, 0, m.length - 4);
		Tool.setValue(m, crc.getValue(), m.length - 4, 4);
		return m;
	}

	/** Little-endian data from (value, size) pairs. */
	static byte[] data(long... valueSize) {
		int len = 0;
		for (int i = 1; i < valueSize.length; i += 2)
			len += valueSize[i];
		byte[] d = new byte[len];
		for (int i = 0, pos = 0; i < valueSize.length; pos += valueSize[i + 1], i += 2)
			Tool.setValue(d, valueSize[i], pos, (int) valueSize[i + 1]);
		return d;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	void send(byte[] message) throws IOException {
		out.write(message);
		out.flush();
	}

	/** Sends a command and returns its reply (the message that echoes the request id). */
	byte[] call(int cmd, byte[] data) throws IOException {
		return call(cmd, data, 4096);
	}

	byte[] call(int cmd, byte[] data, int replySize) throws IOException {
		int id = ++requestId;
		send(message(cmd, id, replySize, data));
		while (true) {
			byte[] m = read();
			if (m[8] == 1 && Tool.getInt(m, 12, 4) == id && Tool.getInt(m, 4, 2) == cmd)
				return m;
		}
	}

	/** The next message the agent sends. */
	byte[] read() throws IOException {
		byte[] m = new byte[40];
		in.readFully(m);
		byte[] all = new byte[44 + Tool.getInt(m, 20, 4)];
		System.arraycopy(m, 0, all, 0, 40);
		in.readFully(all, 40, all.length - 40);
		return all;
	}

	/** The next message with this command code, passing over others. */
	byte[] readCommand(int cmd) throws IOException {
		while (true) {
			byte[] m = read();
			if (Tool.getInt(m, 4, 2) == cmd)
				return m;
		}
	}

	static int status(byte[] reply) {
		return Tool.getInt(reply, 16, 2);
	}

	/** Login (50) with a client id and client protocol 3.4. */
	byte[] login(int clientId) throws IOException {
		return call(50, data(clientId, 1, 0, 1, 3, 1, 4, 1));
	}

	public void close() throws IOException {
		so.close();
	}
}
