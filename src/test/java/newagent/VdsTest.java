/*
 * Starts one agent process for the whole class and checks, over Client connections, how it answers
 * VDS commands and reports them as events. The agent starts once before the first test and stops
 * after the last, so all tests share its state. Each test logs in on its own client, sends
 * numbered commands and compares the status and fixed offsets of each reply.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/** VDS, started as on Windows 2003 (as the README says) with the VdsRaid stand-in. */
public class VdsTest {
	static RunningAgent agent;

	@BeforeClass
	public static void start() throws Exception {
		agent = new RunningAgent(RunningAgent.folder("vds"),
				new String[] { "--limit-modules", "java.se,jdk.crypto.ec", "-Dos.name=Windows 2003", "newagent.Agent" }, "DISPLAY", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	static final byte[] COMMAND = { 0, 0, (byte) 0x91, 0, 1, 2, 3, 4 };

	static byte[] vdsCommand(Client c) throws Exception {
		return c.call(4, Client.concat(data(0, 8), COMMAND), 16);
	}

	@Test
	public void vdsIsSupported() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			assertEquals(350, status(c.call(133, new byte[0])));
		}
	}

	@Test
	public void vdsAndSnapshotsAreStillSupportedAfterAReset() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			c.call(104, SettingsTest.text("root"));
			assertEquals(350, status(c.call(97, data(2, 2))));
		}
		// The split gives more than two parts only once the controller count has been logged at
		// least twice, meaning the agent has logged it again after the reset.
		EventTest.await(() -> agent.console().split("total number of controllers: 1").length > 2);
		agent.awaitPort(58632);
		try (Client c = new Client()) {
			c.login(4);
			assertEquals(350, status(c.call(133, new byte[0])));
			SnapshotTest.call(c, 0x102, data(0, 2));
		}
	}

	@Test
	public void vdsCommandsAreAnsweredByVds() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			byte[] reply = vdsCommand(c);
			assertEquals(350, status(reply));
			// The answer keeps the first three bytes of COMMAND and has zeros in its last five.
			assertArrayEquals(new byte[] { 0, 0, (byte) 0x91, 0, 0, 0, 0, 0 }, Tool.getByte(reply, 40, 8));
		}
	}

	@Test
	public void vdsNotificationsBecomeEventsForVdsClients() throws Exception {
		try (Client vds = new Client(); Client c = new Client()) {
			vds.login(7);
			c.login(4);
			long next = Tool.getInt(vds.call(8, data(0, 4)), 44, 4);
			long raised = System.currentTimeMillis() / 1000;
			vdsCommand(c);
			// The notification carries next + 1, so the event for this command is the one at index
			// next.
			assertEquals(next + 1, Tool.getInt(vds.readCommand(0x34), 44, 4));
			byte[] events = vds.call(9, data(0, 4, next, 4), 8 + 152);
			assertEquals(next, Tool.getInt(events, 44, 4));
			assertArrayEquals(COMMAND, Tool.getByte(events, 48 + 24, 8));
			// The event's time is a two-byte year at offset +16, then month, day, hour, minute and
			// second at one byte each, read as UTC.
			long time = LocalDateTime.of(Tool.getInt(events, 48 + 16, 2), events[48 + 18], events[48 + 19],
					events[48 + 20], events[48 + 21], events[48 + 22]).toEpochSecond(ZoneOffset.UTC);
			assertTrue(Math.abs(time - raised) <= 3);
		}
	}
}
