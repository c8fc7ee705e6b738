/*
 * Most tests launch their own agent in a fresh folder and check agent-wide settings and the
 * agent's lifetime. The tests cover settings commands gated by the agent password, shutdown and
 * reset with the notices they send to clients, the kill file, an occupied port, the proxy key,
 * discovery datagrams and the service wrapper. Settings are read back through command 102 and,
 * after the process ends, from cfg/agent.ini. Some tests end the agent with command 97 and wait
 * for the process, and others stop it in a finally block. One test runs CheckService directly in
 * the test JVM.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tool.Tool;

public class SettingsTest {

	/**
	 * One length byte followed by the text bytes; the length counts characters and is cut to one
	 * byte, so only short single-byte texts encode correctly.
	 */
	static byte[] text(String s) {
		return Client.concat(new byte[] { (byte) s.length() }, s.getBytes());
	}

	static String ini(File dir) throws Exception {
		return new String(Files.readAllBytes(new File(dir, "cfg/agent.ini").toPath()));
	}

	@Test
	public void agentSettingsNeedTheAgentPassword() throws Exception {
		File dir = RunningAgent.folder("settings");
		new File(dir, "cfg").mkdirs();
		// Seeded with event pull time 7, which command 102 reports at offset 50 before anything
		// changes.
		Files.write(new File(dir, "cfg/agent.ini").toPath(),
				"#Agent Configuration Table\nAGENT_DEFAULTEVTPULLTIME=7\n".getBytes());
		RunningAgent agent = new RunningAgent(dir);
		try (Client c = new Client()) {
			c.login(4);
			byte[] config = c.call(102, new byte[0]);
			assertEquals(7, Tool.getInt(config, 50, 2));
			// Changing the port before the agent password is given gets 370. Command 104 with a
			// wrong password gets 345 and with the right one 350, and command 105 then sets the
			// new password that ends up in agent.ini.
			assertEquals(370, status(c.call(99, data(58700, 2))));
			assertEquals(345, status(c.call(104, text("wrong"))));
			assertEquals(350, status(c.call(104, text("root"))));
			assertEquals(350, status(c.call(105, text("newpw"))));
			assertEquals(350, status(c.call(98, data(0, 1))));
			assertEquals(350, status(c.call(99, data(58632, 2))));
			assertEquals(350, status(c.call(100, data(239, 1, 1, 1, 2, 1, 3, 1, 58700, 2))));
			// Serial 0 sets the default value read at offset 50 (here 9), and serial 1001 sets
			// that controller's own value read at 52 and 56; the unknown serial 4711 gets 349.
			assertEquals(350, status(c.call(101, data(0, 4, 9, 2))));
			assertEquals(350, status(c.call(101, data(1001, 4, 3, 2))));
			assertEquals(349, status(c.call(101, data(4711, 4, 3, 2))));
			config = c.call(102, new byte[0]);
			assertEquals(0, config[40]);
			assertEquals(58632, Tool.getInt(config, 42, 2));
			assertEquals("239.1.2.3", Tool.getIPString(config, 44));
			assertEquals(58700, Tool.getInt(config, 48, 2));
			assertEquals(9, Tool.getInt(config, 50, 2));
			assertEquals(1001, Tool.getInt(config, 52, 4));
			assertEquals(3, Tool.getInt(config, 56, 2));
			// Setting the controller's value to 0 makes command 102 report the default 9 at offset
			// 56.
			assertEquals(350, status(c.call(101, data(1001, 4, 0, 2))));
			assertEquals(9, Tool.getInt(c.call(102, new byte[0]), 56, 2));
			// Command 103 writes all settings in one body; its last field sets the default pull
			// time to 4.
			assertEquals(350, status(c.call(103, data(0, 2, 58632, 2, 224, 1, 224, 1, 224, 1, 224, 1, 58631, 2, 4, 2))));
			assertEquals(4, Tool.getInt(c.call(102, new byte[0]), 50, 2));
			// Code 3 is refused with 348; code 1 ends the agent, after which the ini holds the new
			// password and pull time 4.
			assertEquals(348, status(c.call(97, data(3, 2))));
			c.call(97, data(1, 2));
		}
		assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS));
		assertTrue(ini(dir).contains("AGENT_PASSWD=newpw"));
		assertTrue(ini(dir).contains("AGENT_DEFAULTEVTPULLTIME=4"));
	}

	@Test
	public void shutdownNotifiesGuiClientsSavesAndEnds() throws Exception {
		RunningAgent agent = new RunningAgent("shutdown");
		try (Client gui = new Client(); Client c = new Client()) {
			gui.login(5);
			c.login(4);
			// Without the agent password, shutdown is refused with 370.
			assertEquals(370, status(c.call(97, data(1, 2))));
			c.call(104, text("root"));
			c.call(101, data(0, 4, 8, 2));
			assertEquals(350, status(c.call(97, data(1, 2))));
			// The other client receives a 0x71 notice carrying code 1 before the process ends, and
			// its stream then reports end of input.
			assertEquals(1, Tool.getInt(gui.readCommand(0x71), 40, 2));
			assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(-1, gui.in.read());
		}
		// The pull time set just before the shutdown was saved on the way out.
		assertTrue(ini(agent.dir).contains("AGENT_DEFAULTEVTPULLTIME=8"));
	}

	@Test
	public void resetRestartsTheAgent() throws Exception {
		RunningAgent agent = new RunningAgent("reset");
		try {
			try (Client gui = new Client(); Client c = new Client()) {
				gui.login(4);
				c.login(4);
				c.call(104, text("root"));
				c.call(101, data(0, 4, 6, 2));
				// Code 2 sends the other client a 0x71 notice carrying 2 instead of 1.
				assertEquals(350, status(c.call(97, data(2, 2))));
				assertEquals(2, Tool.getInt(gui.readCommand(0x71), 40, 2));
			}
			// Splitting on the line yields more than two pieces only after it has appeared twice,
			// that is after a second start in the same process; the port is then awaited again.
			EventTest.await(() -> agent.console().split("total number of controllers: 1").length > 2);
			agent.awaitPort(58632);
			try (Client c = new Client()) {
				assertEquals(350, status(c.login(4)));
				// The pull time 6 set before the reset survives it, and one controller is counted
				// again.
				assertEquals(6, Tool.getInt(c.call(102, new byte[0]), 50, 2));
				assertEquals(1, Tool.getInt(c.call(10, new byte[0]), 0x30, 4));
			}
			assertTrue(ini(agent.dir).contains("AGENT_DEFAULTEVTPULLTIME=6"));
			assertTrue(agent.process.isAlive());
		} finally {
			agent.stop();
		}
	}

	@Test
	public void theKillFileShutsTheAgentDown() throws Exception {
		RunningAgent agent = new RunningAgent("kill");
		// A file named ".1" with this line in the working folder makes the agent end, and
		// agent.ini is written as it does.
		Files.write(new File(agent.dir, ".1").toPath(), "kill yourself\n".getBytes());
		assertTrue(agent.process.waitFor(20, TimeUnit.SECONDS));
		assertTrue(new File(agent.dir, "cfg/agent.ini").exists());
	}

	@Test
	public void theCheckServiceEndsWhenInterrupted() throws Exception {
		// Runs in the test JVM with a null argument; an interrupt must end the thread within the
		// 5-second join.
		CheckService check = new CheckService(null);
		check.start();
		Thread.sleep(500);
		check.interrupt();
		check.join(5000);
		assertFalse(check.isAlive());
	}

	@Test
	public void aTakenPortStopsTheAgent() throws Exception {
		try (ServerSocket taken = new ServerSocket(58632)) {
			// With 58632 already bound, the agent is launched without waiting for the port and has
			// to exit on its own within 30 seconds.
			Process p = RunningAgent.launch(RunningAgent.folder("taken"), new String[] { "newagent.Agent" });
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void theProxyKeyIsTheClientAddressUnderTheAgentKey() throws Exception {
		RunningAgent agent = new RunningAgent("proxy");
		try (Client c = new Client()) {
			c.login(8);
			BigInteger address = BigInteger.valueOf(Tool.getLong(new byte[] { 127, 0, 0, 1 }, 0, 4));
			byte[] wrong = Tool.reverse(address.add(BigInteger.ONE).modPow(RSA.PUBLIC_EXPONENT, RSA.MODULUS).toByteArray());
			byte[] key = Tool.reverse(address.modPow(RSA.PUBLIC_EXPONENT, RSA.MODULUS).toByteArray());
			assertEquals(345, status(c.call(117, Client.concat(data(wrong.length, 4), wrong))));
			assertEquals(370, status(c.call(98, data(0, 1))));
			assertEquals(350, status(c.call(117, Client.concat(data(key.length, 4), key))));
			assertEquals(350, status(c.call(98, data(0, 1))));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void discoveryDatagramsAreAnsweredWithHostUp() throws Exception {
		RunningAgent agent = new RunningAgent("discovery");
		try (DatagramSocket udp = new DatagramSocket(58641); DatagramSocket any = new DatagramSocket()) {
			udp.setSoTimeout(10000);
			any.setSoTimeout(10000);
			byte[] ask = Client.message(0x45, 0, 0, new byte[0]);
			InetAddress local = InetAddress.getByName("127.0.0.1");
			// A message of another code, cut to 44 bytes, goes first; the 0x45 requests follow,
			// one from an ephemeral port to 58631 and one from port 58641 to 58640.
			any.send(new DatagramPacket(Client.message(0x33, 0, 0, new byte[0]), 44, local, 58631));
			any.send(new DatagramPacket(ask, ask.length, local, 58631));
			udp.send(new DatagramPacket(ask, ask.length, local, 58640));
			for (DatagramSocket s : new DatagramSocket[] { any, udp }) {
				DatagramPacket answer = new DatagramPacket(new byte[512], 512);
				s.receive(answer);
				byte[] m = answer.getData();
				// Each socket receives code 0x43 with the agent port at offset 40 and the local
				// host name at offset 50, its length at offset 48.
				assertEquals(0x43, Tool.getInt(m, 4, 2));
				assertEquals(58632, Tool.getInt(m, 40, 2));
				String name = new String(m, 50, Tool.getInt(m, 48, 2));
				assertEquals(InetAddress.getLocalHost().getHostName(), name);
			}
		} finally {
			agent.stop();
		}
	}

	@Test
	public void agentServiceRunsTheAgentAndEndsWithIt() throws Exception {
		File dir = RunningAgent.folder("service");
		// 800 events written to the event log, which the stand-in echoes on standard error
		StringBuilder events = new StringBuilder();
		for (int i = 0; i < 800; i++)
			events.append(System.currentTimeMillis() / 1000 - 2000 + i).append(" 2 event ").append("x".repeat(100)).append('\n');
		Files.write(new File(dir, "events.txt").toPath(), events.toString().getBytes());
		Files.copy(new File(RunningAgent.AGENT_DIR, "NewAgent.jar").toPath(), new File(dir, "NewAgent.jar").toPath());
		Files.createSymbolicLink(new File(dir, "lib").toPath(), new File(RunningAgent.AGENT_DIR, "lib").toPath());
		// The service runs from its own jar copy and lib link, with the stubs folder first on PATH
		// and IFTNRC_EVENTS naming the file above.
		Process service = RunningAgent.launch(dir, new String[] { "newagent.AgentService" }, "PATH",
				new File("../../stubs").getCanonicalPath() + ":" + System.getenv("PATH"), "IFTNRC_EVENTS",
				new File(dir, "events.txt").getPath());
		RunningAgent.awaitPort(service, dir, 58632);
		// The log is complete once it holds 800 events of 160 bytes each.
		EventTest.await(() -> new File(dir, "log/1001.log").length() == 800 * 160);
		assertEquals(800 * 160, new File(dir, "log/1001.log").length());
		try (Client c = new Client()) {
			c.login(4);
			c.call(104, text("root"));
			c.call(97, data(1, 2));
		}
		// Ending the agent with code 1 also ends the service process, whose console shows the
		// agent's start line.
		assertTrue(service.waitFor(20, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(new File(dir, "console.out").toPath()));
		assertTrue(out.contains("total number of controllers: 1"));
	}
}
