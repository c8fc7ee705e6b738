/*
 * Tests the tray window of one agent that TrayTry.start brings up once, driving Swing components
 * directly and injecting mouse events on the event dispatch thread. The tests check the menu
 * items, the Information window's text, and that choosing Information again replaces the old
 * window. They check that Configure saves a pull period a client then reads back, and that its
 * device map drags devices and rows and resets on a double click. They check that Reset notifies a
 * logged-in client and leaves the agent accepting logins.
 */
package newagent;

import static newagent.Client.status;
import static newagent.TrayTry.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/** The tray on the initialised agent, under Xvfb (DISPLAY). */
public class AgentTrayTest {
	static Agent agent;

	@BeforeClass
	public static void start() {
		agent = TrayTry.start();
	}

	/**
	 * invokeAndWait dispatches the event on the event dispatch thread and returns only after the
	 * handlers have run, so positions can be asserted right after.
	 */
	static void mouse(Component c, int id, int x, int y, int clicks) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1)));
	}

	/** The caption's pixels, as wide as the device, when its titled border is painted this wide. */
	static int[] caption(SCSIDevice device, int width) {
		// The image is as wide as asked, but only the device's own width is read back, so two
		// calls compare the same visible strip.
		BufferedImage image = new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB);
		device.titledBorder1.paintBorder(device, image.getGraphics(), 0, 0, width, 40);
		return image.getRGB(0, 0, device.getWidth(), 40, null, 0, device.getWidth());
	}

	@Test
	public void theTrayWindowOffersItsMenu() throws Exception {
		assertTrue(find(Frame.class, "RAID Agent Tool").isShowing());
		TrayTry.choose("Information");
		for (String item : new String[] { "Information", "Configure", "Reset", "Exit" })
			assertNotNull(item, find(JMenuItem.class, item));
	}

	@Test
	public void informationShowsAgentControllersAndHbaCards() throws Exception {
		TrayTry.choose("Information");
		InforFrame first = find(InforFrame.class, "Information");
		String text = find(JTextArea.class, first, null).getText();
		for (String s : new String[] { "3.0I", Agent.hostname, "127.0.0.1", "1001", "Controller 1001", "NRC stand-in",
				"FC-2100", "HBA0001", "2.00", "10000000C9000001", "Online", "4 Gbit" })
			assertTrue(s, text.contains(s));
		TrayTry.choose("Information");
		// Choosing Information again disposes the first frame and shows a new one.
		assertFalse(first.isDisplayable());
		assertTrue(find(InforFrame.class, "Information").isShowing());
	}

	@Test
	public void configureSavesSettingsAndMapsTheDevices() throws Exception {
		TrayTry.choose("Configure");
		ConfigureFrame frame = find(ConfigureFrame.class, "Configure");
		assertEquals(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT), frame.port.getText());
		SwingUtilities.invokeAndWait(() -> {
			frame.pullPeriod.setText("11");
			frame.save.doClick();
		});
		try (Client c = new Client()) {
			c.login(4);
			// Bytes 50 and 51 of the command 102 reply hold the pull period of 11 just saved, so
			// Save reached the settings the agent serves.
			assertEquals(11, Tool.getInt(c.call(102, new byte[0]), 50, 2));
		}
		RowPoint row = find(RowPoint.class, frame, null);
		SCSIDevice device = (SCSIDevice) row.cols.get(0);
		assertNotNull(device.getIcon());
		assertTrue(device.getToolTipText().contains("STORAGE_CONTROLLER_DEVICE"));
		// The caption painted 400 px wide must match the one painted at the device's width over
		// that width, so the title is not cut at the current width; resetView adds 14 px to the
		// title width for this.
		assertArrayEquals(caption(device, 400), caption(device, device.getWidth()));
		Point home = device.getLocation();
		// A press at (5, 5) and a release at (305, 205) move the device by their difference, (300,
		// 200), because moveDevice adds the release point less the offset stored at the press.
		mouse(device, MouseEvent.MOUSE_PRESSED, 5, 5, 1);
		mouse(device, MouseEvent.MOUSE_RELEASED, 305, 205, 1);
		assertEquals(new Point(home.x + 300, home.y + 200), device.getLocation());
		Point rowHome = row.getLocation();
		// Dragging the row point by (10, 40) moves its devices by the same distance, so the
		// dragged device ends at home plus (310, 240).
		mouse(row, MouseEvent.MOUSE_PRESSED, 2, 2, 1);
		mouse(row, MouseEvent.MOUSE_RELEASED, 12, 42, 1);
		assertEquals(new Point(rowHome.x + 10, rowHome.y + 40), row.getLocation());
		assertEquals(new Point(home.x + 310, home.y + 240), device.getLocation());
		// A double click on the row point lays the map out afresh, so the row and the device both
		// return to their computed home positions.
		mouse(row, MouseEvent.MOUSE_CLICKED, 2, 2, 2);
		assertEquals(home, device.getLocation());
		assertEquals(rowHome, row.getLocation());
	}

	@Test
	public void resetNotifiesGuiClientsAndServesAgain() throws Exception {
		try (Client gui = new Client()) {
			gui.login(4);
			TrayTry.choose("Reset");
			// On Reset the logged-in client gets command 0x71 with value 2 at offset 40, where
			// Exit sends 1.
			assertEquals(2, Tool.getInt(gui.readCommand(0x71), 40, 2));
		}
		try (Client c = new Client()) {
			assertEquals(350, status(c.login(4)));
			// After Reset a new connection still logs in with 350, and command 10 reports 1 at
			// offset 0x30.
			assertEquals(1, Tool.getInt(c.call(10, new byte[0]), 0x30, 4));
		}
	}
}
