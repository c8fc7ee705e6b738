/*
 * Runs the tray in a process of its own, connects as a client, saves a setting and then sets off
 * Exit through the process's standard input. The test passes when the client gets command 0x71
 * with value 1, the process ends with exit code 0 within 20 seconds, and agent.ini holds the pull
 * period of 12.
 */
package newagent;

import static newagent.Client.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tool.Tool;

/** The tray's Exit, in an agent process of its own (TrayTry) under Xvfb. */
public class AgentTrayExitTest {
	@Test
	public void exitNotifiesSavesAndEnds() throws Exception {
		File dir = RunningAgent.folder("tray-exit");
		String classpath = new File(RunningAgent.AGENT_DIR, "NewAgent.jar") + File.pathSeparator
				+ new File("../test-classes").getAbsolutePath();
		// The tray process runs in the test folder, so its icon files are copied there before
		// launch.
		for (String f : new String[] { "agent.ico", "ld.gif", "point.gif" })
			Files.copy(new File(RunningAgent.AGENT_DIR, f).toPath(), new File(dir, f).toPath());
		Process tray = RunningAgent.launch(dir, new String[] { "-cp", classpath, "newagent.TrayTry", "Exit" });
		// Waits until the agent listens on 58632, so the client below does not connect too early.
		RunningAgent.awaitPort(tray, dir, 58632);
		try (Client gui = new Client()) {
			gui.login(5);
			gui.call(104, SettingsTest.text("root"));
			// Command 101 carries a 4-byte 0 and a 2-byte 12; the final check finds that 12 as
			// AGENT_DEFAULTEVTPULLTIME in agent.ini.
			gui.call(101, data(0, 4, 12, 2));
			// The newline on the tray process's standard input sets off the exit that the
			// notification and the wait below check.
			tray.getOutputStream().write('\n');
			tray.getOutputStream().flush();
			assertEquals(1, Tool.getInt(gui.readCommand(0x71), 40, 2));
		}
		assertTrue(tray.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, tray.exitValue());
		assertTrue(SettingsTest.ini(dir).contains("AGENT_DEFAULTEVTPULLTIME=12"));
	}
}
