/*
 * Tests event handling for controller 1001 against an agent started with IFTNRC_EVENTS naming an
 * events text file and IFTNRC_DOWN naming a marker file, with a new agent for each test. Setup
 * writes agent.ini with a one-second pull period and three events, then waits until the
 * controller's log holds three 160-byte records. The tests cover serving events by index in 152-
 * and 60-byte forms, notifying registered clients, acknowledgement rules, clearing the log,
 * dropping a damaged record on restart, and reopening a controller that goes down and comes back.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** Events of controller 1001 from an events file, pulled every second (cfg/agent.ini). */
public class EventTest {
	RunningAgent agent;
	File dir, events, down, log;
	/**
	 * Event times are set from the test's start, so the setup events are 100, 90 and 80 seconds
	 * old.
	 */
	long now = System.currentTimeMillis() / 1000;

	@Before
	public void start() throws Exception {
		dir = RunningAgent.folder("events");
		events = new File(dir, "events.txt");
		down = new File(dir, "down");
		log = new File(dir, "log/1001.log");
		new File(dir, "cfg").mkdirs();
		Files.write(new File(dir, "cfg/agent.ini").toPath(),
				"#Agent Configuration Table\nAGENT_DEFAULTEVTPULLTIME=1\n".getBytes());
		addEvent(now - 100, "first event");
		addEvent(now - 90, "second event");
		addEvent(now - 80, "third event");
		agent = start(dir);
		// Each logged event takes 160 bytes in log/1001.log, so a length of 480 means all three
		// setup events were pulled.
		await(() -> log.length() == 3 * 160);
	}

	RunningAgent start(File dir) throws Exception {
		return new RunningAgent(dir, "IFTNRC_EVENTS", events.getPath(), "IFTNRC_DOWN", down.getPath());
	}

	@After
	public void stop() throws Exception {
		agent.stop();
	}

	void addEvent(long time, String text) throws IOException {
		try (FileWriter w = new FileWriter(events, true)) {
			// One event per line: epoch seconds, the value 2, then the text. Appending lets a test
			// add events while the agent runs.
			w.write(time + " 2 " + text + "\n");
		}
	}

	/**
	 * Polls every 100 ms, at most 300 times or about 30 seconds, then asserts the condition, so a
	 * timeout fails the test instead of hanging.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The event's data starts 24 bytes into the record; its text starts 16 bytes into that data,
	 * and the 2-byte value 8 bytes in gives the text length.
	 */
	static String text(byte[] record, int offset) {
		return new String(record, offset + 24 + 16, Tool.getInt(record, offset + 24 + 8, 2));
	}

	/** GetEvent (9) from an index, room for count 152-byte events. */
	static byte[] getEvent(Client c, long index, int count) throws IOException {
		// The reply size leaves room for an 8-byte head plus count events of 152 bytes; the data
		// is controller 1001 and the start index, 4 bytes each.
		return c.call(9, data(1001, 4, index, 4), 8 + 152 * count);
	}

	@Test
	public void eventsAreLoggedWrittenToTheEventLogAndServed() throws Exception {
		await(() -> agent.console().contains("(SN:3E9) third event (Primary)"));
		try (Client c = new Client(); Client old = new Client()) {
			c.login(4);
			byte[] reply = getEvent(c, 1, 10);
			assertEquals(350, status(reply));
			// Offset 44 echoes the start index 1, so the reply holds only events 1 and 2: 8 + 2 *
			// 152 bytes.
			assertEquals(1, Tool.getInt(reply, 44, 4));
			assertEquals(8 + 2 * 152, Tool.getInt(reply, 20, 4));
			assertEquals("second event", text(reply, 48));
			assertEquals("third event", text(reply, 48 + 152));
			// This login sends protocol bytes 3 and 2 where login() sends 3 and 4, and the agent
			// then serves 60-byte events: all three from index 0 make 8 + 3 * 60 bytes.
			old.call(50, data(4, 1, 0, 1, 3, 1, 2, 1));
			byte[] short60 = getEvent(old, 0, 10);
			assertEquals(8 + 3 * 60, Tool.getInt(short60, 20, 4));
			assertEquals("first event", new String(short60, 48 + 24, 11));
			byte[] idx = c.call(71, data(1001, 4));
			assertEquals(3, Tool.getInt(idx, 44, 4));
			assertEquals(0, Tool.getInt(idx, 56, 4));
		}
	}

	@Test
	public void registeredClientsAreNotifiedOfNewEvents() throws Exception {
		try (Client a = new Client(); Client b = new Client(); Client n = new Client()) {
			a.login(4);
			b.login(4);
			n.login(4);
			// Client a calls command 8 with -1 and b calls 63; n also calls 8 and 63 but follows
			// them with 11 and 64, each echoing 1001, and from then on gets no notification.
			byte[] all = a.call(8, data(-1, 4));
			assertEquals(24, Tool.getInt(all, 20, 4));
			assertEquals(1001, Tool.getInt(all, 40, 4));
			assertEquals(3, Tool.getInt(all, 44, 4));
			assertEquals(12, Tool.getInt(b.call(63, new byte[0]), 20, 4));
			n.call(8, data(1001, 4));
			assertEquals(1001, Tool.getInt(n.call(11, data(1001, 4)), 40, 4));
			n.call(63, new byte[0]);
			assertEquals(1001, Tool.getInt(n.call(64, new byte[0]), 40, 4));
			addEvent(now - 70, "fourth event");
			// The appended event gets index 3, and a and b each receive command 0x34 with the next
			// index, 4, at offset 44, while nothing arrives for n.
			assertEquals(4, Tool.getInt(a.readCommand(0x34), 44, 4));
			assertEquals(4, Tool.getInt(b.readCommand(0x34), 44, 4));
			assertEquals(0, n.in.available());
			assertEquals("fourth event", text(getEvent(a, 3, 1), 48));
		}
	}

	/**
	 * Acknowledge data: controller 1001 in 4 bytes, 16 zero bytes, then the index in 4 bytes.
	 */
	static byte[] ack(long index) {
		return data(1001, 4, 0, 16, index, 4);
	}

	@Test
	public void onlyTheNpcAcknowledgesWithinRange() throws Exception {
		try (Client gui = new Client(); Client npc = new Client()) {
			gui.login(4);
			npc.login(3);
			// The client with id 4 gets 352 for acknowledging; the id-3 client gets 357 for
			// indexes 4 and 2, and only index 3 is accepted and echoed at offset 44.
			assertEquals(352, status(gui.call(62, ack(3))));
			assertEquals(357, status(npc.call(62, ack(4))));
			assertEquals(357, status(npc.call(62, ack(2))));
			byte[] reply = npc.call(62, ack(3));
			assertEquals(350, status(reply));
			assertEquals(3, Tool.getInt(reply, 44, 4));
		}
	}

	@Test
	public void clearLogDropsEventsBeforeAnIndexOrAll() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			// Clearing before index 2 is first refused with 346; after command 72, index 3 and 4
			// get 357, and 2 succeeds and leaves one 160-byte record, the third event.
			assertEquals(346, status(c.call(73, data(1001, 4, 2, 4))));
			c.call(72, Client.concat(data(1001, 4, 0, 4, 0, 4), new byte[0]));
			assertEquals(357, status(c.call(73, data(1001, 4, 3, 4))));
			assertEquals(357, status(c.call(73, data(1001, 4, 4, 4))));
			assertEquals(350, status(c.call(73, data(1001, 4, 2, 4))));
			assertEquals(160, log.length());
			byte[] rest = getEvent(c, 0, 10);
			assertEquals(2, Tool.getInt(rest, 44, 4));
			assertEquals("third event", text(rest, 48));
			// Index 0 clears every event, and the log file is removed.
			assertEquals(350, status(c.call(73, data(1001, 4, 0, 4))));
			assertTrue(!log.exists());
		}
	}

	@Test
	public void aRestartKeepsTheLogAndDropsABadRecord() throws Exception {
		agent.stop();
		try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
			// Offset 156 lies in the last four bytes of the second 160-byte record; inverting that
			// byte makes the record fail its check, so the restarted agent drops it.
			f.seek(1 * 160 + 156);
			f.write(f.read() ^ 0xff);
		}
		agent = start(dir);
		await(() -> log.length() == 2 * 160);
		// The log staying at two records through several pull periods shows that events already
		// logged are not added again after the restart.
		Thread.sleep(2500);
		assertEquals(2 * 160, log.length());
		try (Client c = new Client()) {
			c.login(4);
			byte[] reply = getEvent(c, 0, 10);
			assertEquals(8 + 2 * 152, Tool.getInt(reply, 20, 4));
			assertEquals("first event", text(reply, 48));
			assertEquals("third event", text(reply, 48 + 152));
			// Index 1 no longer holds an event, so the request succeeds with only the 8-byte head.
			byte[] dropped = getEvent(c, 1, 10);
			assertEquals(350, status(dropped));
			assertEquals(8, Tool.getInt(dropped, 20, 4));
			addEvent(now - 70, "fourth event");
			await(() -> log.length() == 3 * 160);
			// The new event takes index 3, after the dropped index 1, not index 2.
			assertEquals("fourth event", text(getEvent(c, 3, 1), 48));
		}
	}

	@Test
	public void aLostControllerIsReopenedWhenItComesBack() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			c.call(8, data(1001, 4));
			// The down file makes the controller look lost: command 0x16a arrives and GetEvent
			// answers 355 until the file is removed and 0x15e arrives.
			down.createNewFile();
			assertEquals(1001, Tool.getInt(c.readCommand(0x16a), 40, 4));
			assertEquals(355, status(getEvent(c, 0, 1)));
			Thread.sleep(3000);
			down.delete();
			assertEquals(1001, Tool.getInt(c.readCommand(0x15e), 40, 4));
			// Events may not be served at once after 0x15e, so the status is polled until it is
			// 350.
			await(() -> {
				try {
					return status(getEvent(c, 0, 1)) == 350;
				} catch (IOException e) {
					return false;
				}
			});
		}
	}
}
