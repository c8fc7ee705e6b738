/*
 * Exercises client sessions against one agent that is started for the class with two controllers
 * sharing one controller password. The tests cover login and logout, listing controllers,
 * per-controller locks guarded by that password, pass-through commands with the change notices
 * they send to other clients, file reads and writes, messages split over several reads, and a
 * login over TLS. Static helpers build the request bodies: a serial followed by a password, a
 * pass-through prefix, or a 24-byte file header followed by data. Several tests depend on the
 * order of calls between two clients. One client takes a lock, and the other is refused, told the
 * holder's address, or sent a notice that it reads with readCommand.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/** Client sessions on two controllers (1001, 1002) whose password is "secret". */
public class SessionTest {
	/**
	 * Shared by all tests, so a lock or file left by one test is still there for the next.
	 */
	static RunningAgent agent;

	@BeforeClass
	public static void start() throws Exception {
		agent = new RunningAgent("session", "IFTNRC_CONTROLLERS", "1001,1002", "IFTNRC_PASSWORD", "secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	/** serial, password index, password length, password. */
	static byte[] password(int serial, String pw) {
		// The serial, password index and length take four bytes each, so the password bytes start
		// at offset 12.
		return Client.concat(data(serial, 4, 0, 4, pw.length(), 4), pw.getBytes());
	}

	/** A pass-through: serial, 4 bytes, then the controller command. */
	static byte[] passThrough(int serial, byte[] command) {
		return Client.concat(data(serial, 4, 0, 4), command);
	}

	@Test
	public void loginLogoutQueryModeAndAlive() throws Exception {
		try (Client c = new Client()) {
			// Before login, command 60 gets 353 and command 50 with this body gets 347; only
			// login(4) returns 350.
			assertEquals(353, status(c.call(60, new byte[0])));
			assertEquals(347, status(c.call(50, data(4, 1, 0, 1, 3, 1, 5, 1))));
			assertEquals(350, status(c.login(4)));
			// Sent without waiting for a reply; the query that follows reads 1 at offset 40.
			c.send(Client.message(53, 99, 0, new byte[0]));
			byte[] query = c.call(60, new byte[0]);
			assertEquals(350, status(query));
			assertEquals(1, query[40]);
			assertEquals(350, status(c.call(51, new byte[0])));
		}
	}

	@Test
	public void allControllersAndTheirCount() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			byte[] all = c.call(5, new byte[0]);
			// Each controller entry is 0x30 bytes, so two controllers give a 0x60-byte body with
			// serials at 0x2c and 0x5c.
			assertEquals(2 * 0x30, Tool.getInt(all, 20, 4));
			assertEquals(1001, Tool.getInt(all, 0x2c, 4));
			assertEquals(1002, Tool.getInt(all, 0x2c + 0x30, 4));
			assertEquals(2, Tool.getInt(c.call(10, new byte[0]), 0x30, 4));
		}
	}

	@Test
	public void lockingChecksThePasswordAndTellsTheHolder() throws Exception {
		try (Client a = new Client(); Client b = new Client()) {
			a.login(4);
			b.login(4);
			assertEquals(345, status(a.call(54, password(1001, "wrong"))));
			assertEquals(350, status(a.call(54, password(1001, "secret"))));
			// Once a holds the lock, b gets 344 with the holder's address at offset 44, and b's
			// release attempt with command 55 gets 361.
			byte[] held = b.call(54, password(1001, "secret"));
			assertEquals(344, status(held));
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Tool.getByte(held, 44, 4));
			assertEquals(361, status(b.call(55, data(1001, 4))));
			// Command 72 checks the same password. After it passes, b's command 58 makes the agent
			// send a, unasked, a command 59 that names controller 1001 at offset 40.
			assertEquals(345, status(b.call(72, password(1001, "wrong"))));
			assertEquals(350, status(b.call(72, password(1001, "secret"))));
			assertEquals(350, status(b.call(58, password(1001, "secret"))));
			byte[] change = a.readCommand(59);
			assertEquals(1001, Tool.getInt(change, 40, 4));
			assertEquals(350, status(a.call(75, data(1001, 4))));
			assertEquals(350, status(a.call(55, data(1001, 4))));
			// With a's lock released, command 54 succeeds for b even with a password other than
			// the configured one, while the unknown serial 4711 gives 349.
			assertEquals(350, status(b.call(54, password(1001, "guest"))));
			assertEquals(350, status(b.call(54, password(1002, "guest"))));
			assertEquals(349, status(b.call(54, password(4711, "secret"))));
		}
		// A new client after both have closed: command 75 gets 346, and both controllers lock
		// again, so closing a and b released everything they held.
		try (Client c = new Client()) {
			c.login(4);
			assertEquals(346, status(c.call(75, data(1001, 4))));
			assertEquals(350, status(c.call(54, password(1001, "secret"))));
			assertEquals(350, status(c.call(54, password(1002, "secret"))));
		}
	}

	@Test
	public void passThroughNeedsALockAndNotifiesChangesNotMadeByAGuest() throws Exception {
		byte[] command = { 0, 0, 18, 0, 5, 6, 7, 8 };
		try (Client a = new Client(); Client b = new Client()) {
			a.login(4);
			b.login(5);
			a.call(8, data(1001, 4));
			// Without a lock, b's pass-through gets 360; an unknown serial gets 349 before any
			// lock is checked.
			assertEquals(360, status(b.call(3, passThrough(1001, command), 8)));
			assertEquals(349, status(b.call(4, passThrough(4711, command), 8)));
			b.call(54, password(1001, "guest"));
			// Locked with a non-matching password, the pass-through is refused with 365; after
			// command 72 with the configured password it goes through.
			assertEquals(365, status(b.call(3, passThrough(1001, command), 8)));
			b.call(72, password(1001, "secret"));
			byte[] reply = b.call(3, passThrough(1001, command), 8);
			assertEquals(350, status(reply));
			// The reply keeps the first four command bytes and has zeros in the four after them.
			assertArrayEquals(new byte[] { 0, 0, 18, 0, 0, 0, 0, 0 }, Tool.getByte(reply, 40, 8));
			// Client a receives a 0x72 notice with the controller at offset 40 and the command
			// code 18 at offset 56; the next pass-through with code 8 gives a notice with 8.
			byte[] update = a.readCommand(0x72);
			assertEquals(1001, Tool.getInt(update, 40, 4));
			assertEquals(18, Tool.getInt(update, 44 + 12, 2));
			b.call(3, passThrough(1001, new byte[] { 0, 0, 8, 0, 0x10, 0, 0, 0, 1, 0, 0, 0 }), 16);
			assertEquals(8, Tool.getInt(a.readCommand(0x72), 44 + 12, 2));
			assertEquals(350, status(b.call(4, passThrough(1002, new byte[] { 0, 0, 7, 0 }), 8)));
		}
	}

	/**
	 * Layout: name bytes from 0, position as 4 bytes at 12, length as 4 bytes at 16, data from 24.
	 * The name must be at most 12 single-byte characters, because the copy counts characters and
	 * would run into the position field.
	 */
	static byte[] file(String name, int pos, int len, byte[] bytes) {
		byte[] d = new byte[24 + bytes.length];
		System.arraycopy(name.getBytes(), 0, d, 0, name.length());
		Tool.setValue(d, pos, 12, 4);
		Tool.setValue(d, len, 16, 4);
		System.arraycopy(bytes, 0, d, 24, bytes.length);
		return d;
	}

	@Test
	public void filesAreReadAndWrittenInDatAfterALock() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			// Writing before any lock gets 346.
			assertEquals(346, status(c.call(57, file("a.cfg", 0, 4, "abcd".getBytes()))));
			c.call(72, password(1001, "secret"));
			assertEquals(350, status(c.call(57, file("a.cfg", 0, 4, "abcd".getBytes()))));
			assertEquals(350, status(c.call(57, file("a.cfg", 4, 2, "ef".getBytes()))));
			// Reading 16 bytes from position 2 of the 6-byte file gives the file size 6 at 40,
			// only 4 bytes read at 44, and "cdef" from offset 52.
			byte[] read = c.call(56, file("a.cfg", 2, 16, new byte[0]));
			assertEquals(6, Tool.getInt(read, 40, 4));
			assertEquals(4, Tool.getInt(read, 44, 4));
			assertEquals("cdef", new String(Tool.getByte(read, 52, 4)));
			// Names that climb out of the folder with ".." get 358 for both writes and reads.
			assertEquals(358, status(c.call(57, file("../x.cfg", 0, 1, "x".getBytes()))));
			assertEquals(358, status(c.call(56, file("../cfg/agent", 0, 16, new byte[0]))));
		}
	}

	@Test
	public void messagesInSeveralReadsAreAnswered() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			byte[] query = Client.message(60, 9, 4096, new byte[0]);
			// The 20-byte head arrives first and the rest half a second later, so the agent has to
			// join two reads into one message before answering.
			c.send(Tool.getByte(query, 0, 20));
			Thread.sleep(500);
			c.send(Tool.getByte(query, 20, query.length - 20));
			assertEquals(350, status(c.read()));
			c.call(72, password(1001, "secret"));
			byte[] big = new byte[5120];
			big[5119] = 'z';
			// A 5120-byte write whose last byte is 'z'; reading 16 bytes from 5116 returns just
			// the last 4, with 'z' at 52 + 3.
			assertEquals(350, status(c.call(57, file("big.cfg", 0, big.length, big))));
			byte[] read = c.call(56, file("big.cfg", 5116, 16, new byte[0]));
			assertEquals(5120, Tool.getInt(read, 40, 4));
			assertEquals('z', read[52 + 3]);
		}
	}

	@Test
	public void loginAndPassThroughOverSsl() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Trusts the keystore that ships next to ControllerMgr, so the TLS handshake on port 58630
		// succeeds. Login and a pass-through then behave as on the plain port, with code 7 echoed
		// at offset 42.
		ks.load(ControllerMgr.class.getResourceAsStream("ift.ks"), ControllerMgr.keystorepass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		try (Client c = new Client(ssl.getSocketFactory().createSocket("127.0.0.1", 58630))) {
			assertEquals(350, status(c.login(4)));
			byte[] reply = c.call(4, passThrough(1001, new byte[] { 0, 0, 7, 0 }), 8);
			assertEquals(350, status(reply));
			assertEquals(7, Tool.getInt(reply, 42, 2));
		}
	}
}
