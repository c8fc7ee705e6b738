/*
 * Starts one agent for all tests of the class and stops it after them. The tests check that a
 * login gets status 350, that the console reports one controller and agent.log holds DEBUG lines,
 * and that a message with one CRC bit flipped gets status 351 with its request id echoed.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgentStartTest {
	static RunningAgent agent;

	@BeforeClass
	public static void start() throws Exception {
		agent = new RunningAgent("start");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	@Test
	public void startsWithOneControllerAndAnswersALogin() throws Exception {
		try (Client c = new Client()) {
			assertEquals(350, Client.status(c.login(4)));
		}
		assertTrue(agent.console().contains("total number of controllers: 1"));
		assertTrue(new String(Files.readAllBytes(new File(agent.dir, "agent.log").toPath())).contains("DEBUG"));
	}

	@Test
	public void aWrongCrcIsABadHeader() throws Exception {
		try (Client c = new Client()) {
			byte[] m = Client.message(50, 7, 64, Client.data(4, 1, 0, 1, 3, 1, 4, 1));
			// Flipping the lowest bit of the CRC's last byte leaves the header well formed, so
			// only the CRC comparison fails.
			m[m.length - 1] ^= 1;
			c.send(m);
			byte[] reply = c.read();
			assertEquals(351, Client.status(reply));
			// Bytes 12 to 15 carry the request id, so even the error reply answers request 7.
			assertEquals(7, tool.Tool.getInt(reply, 12, 4));
		}
	}
}
