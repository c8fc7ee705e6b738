/*
 * Starts one agent for the whole class with two controllers set through the environment, then
 * drives it over Client connections. Each connection logs in before sending numbered commands, and
 * the test checks each reply's status and values at fixed byte offsets. The helper dirView turns a
 * folder listing reply into a list of names. The last test calls Agent.scanhba inside the test's
 * own JVM instead of going through the launched agent.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/** Host information with two controllers (1001, 1002), seen as SCSI devices. */
public class HostTest {
	/**
	 * Started once before all tests and stopped once after them, so each test sees whatever state
	 * earlier tests left in the agent.
	 */
	static RunningAgent agent;

	@BeforeClass
	public static void start() throws Exception {
		agent = new RunningAgent("host", "IFTNRC_CONTROLLERS", "1001,1002");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	@Test
	public void scsiDevicesAndTheirInquiryData() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			byte[] list = c.call(129, new byte[0]);
			// The count at offset 40 is 2, one entry per configured controller; the three bytes at
			// offset 48 belong to the first entry.
			assertEquals(2, Tool.getInt(list, 40, 2));
			assertArrayEquals(new byte[] { 0, 1, 0 }, Tool.getByte(list, 48, 3));
			byte[] info = c.call(130, data(0, 1, 1, 1, 0, 1));
			assertEquals(256, Tool.getInt(info, 20, 4));
			assertEquals(0x0c, info[40]);
			assertEquals("IFT", new String(info, 48, 8).trim());
			assertEquals("RAID 1002", new String(info, 56, 16).trim());
			// Asking again with 5 in place of the second field gives status 357 instead of device
			// data.
			assertEquals(357, status(c.call(130, data(0, 1, 5, 1, 0, 1))));
		}
	}

	/**
	 * Returns null unless the status is 350. Otherwise it reads a 4-byte count at offset 40, then
	 * walks entries from offset 44, each a 2-byte length followed by that many name bytes, so pos
	 * grows by 2 plus the length; names "a" and "bc" would sit at 44 and 47.
	 */
	static List<String> dirView(Client c, String dir, int type) throws Exception {
		// The request is the path length and the listing type, two bytes each, followed by the
		// path bytes; an empty path with type 3 lists only "/".
		byte[] reply = c.call(118, Client.concat(data(dir.length(), 2, type, 2), dir.getBytes()));
		List<String> names = new ArrayList<>();
		if (status(reply) != 350)
			return null;
		for (int i = 0, pos = 44; i < Tool.getInt(reply, 40, 4); i++, pos += 2 + Tool.getInt(reply, pos, 2))
			names.add(new String(reply, pos + 2, Tool.getInt(reply, pos, 2)));
		return names;
	}

	@Test
	public void hostNameAndFolders() throws Exception {
		File dir = RunningAgent.folder("host-folder");
		new File(dir, "sub").mkdir();
		new File(dir, "file.txt").createNewFile();
		new File(dir, ".hidden").createNewFile();
		try (Client c = new Client()) {
			c.login(4);
			byte[] name = c.call(131, new byte[0]);
			assertEquals(InetAddress.getLocalHost().getHostName(), new String(name, 42, Tool.getInt(name, 40, 2)));
			assertEquals(List.of("/"), dirView(c, "", 3));
			// Type 1 returns only the subfolder and type 2 only the plain file. Type 3 returns two
			// entries, so the hidden file created above is left out.
			assertEquals(List.of("sub"), dirView(c, dir.getPath(), 1));
			assertEquals(List.of("file.txt"), dirView(c, dir.getPath(), 2));
			assertEquals(2, dirView(c, dir.getPath(), 3).size());
			assertEquals(357, status(c.call(118, Client.concat(data(8, 2, 3, 2), "/missing".getBytes()))));
		}
	}

	@Test
	public void aBusRescanReopensTheControllers() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			assertEquals(350, status(c.call(77, new byte[0])));
			byte[] reply = c.call(4, data(1002, 4, 0, 4, 0, 2, 7, 2), 8);
			assertEquals(350, status(reply));
			assertEquals(2, Tool.getInt(c.call(10, new byte[0]), 0x30, 4));
		}
		// The console line shows that the rescan reopened controller 1002 and gave it handler 2.
		assertTrue(agent.console().contains("scanScsiBus->1002:open handler:2"));
	}

	@Test
	public void vdsIsRefusedOnANormalStart() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			// On a normal start, command 133 and a pass-through carrying 0x91 are both refused
			// with status 371.
			assertEquals(371, status(c.call(133, new byte[0])));
			assertEquals(371, status(c.call(4, data(0, 4, 0, 4, 0, 2, 0x91, 2), 8)));
		}
	}

	@Test
	public void scanhbaFindsTheAdapterAndItsPort() {
		// Runs in the test JVM and then reads the static Agent.hbacard array that scanhba fills.
		new Agent().scanhba();
		assertEquals(1, Agent.hbacard.length);
		HBAcard card = Agent.hbacard[0];
		assertEquals("FC-2100", card.Model);
		assertEquals(1, card.numberofPorts);
		assertEquals("Online", card.hbaport[0].PortState);
		assertEquals("10000000C9000001", Tool.getHexBytesString(card.hbaport[0].PortWWN, 0, 8));
	}
}
