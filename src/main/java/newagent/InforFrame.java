/*
 * Builds a read-only text report of the agent version, host name and IP, each alive controller's
 * serial number and names, and each HBA card with its ports, then shows it in a scrollable window.
 * The text is assembled once in the constructor from Agent's static state, so later changes appear
 * only in a new frame.
 */
package newagent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tool.Tool;

/**
 * The tray's Information window: agent version, host name and IP, the alive controllers and the
 * HBA cards that Agent.scanhba found.
 */
public class InforFrame extends JFrame {
	JTextArea text = new JTextArea();

	public InforFrame() {
		super("Information");
		StringBuilder b = new StringBuilder();
		b.append("Agent version: ").append(Agent.version()).append('\n');
		b.append("Host name: ").append(Agent.hostname).append('\n');
		b.append("IP: ").append(Tool.getIPString(Agent.ip, 0)).append("\n\nControllers:\n");
		// Only controllers listed by getAliveControllerIndex are shown, and each listed value
		// indexes Agent.evtMgr.
		int[] alive = Agent.getAliveControllerIndex();
		for (int i = 0; i < alive.length; i++) {
			EvtMgr evtMgr = Agent.evtMgr[alive[i]];
			b.append("  Serial number: ").append(evtMgr.serialNum).append(", controller name: ")
					.append(evtMgr.controllerName).append(", model name: ").append(evtMgr.modelName).append('\n');
		}
		b.append("\nHBA cards:\n");
		// The null test in the loop condition turns a missing hbacard array into an empty HBA
		// section; null entries are skipped below.
		for (int i = 0; Agent.hbacard != null && i < Agent.hbacard.length; i++) {
			HBAcard card = Agent.hbacard[i];
			if (card == null)
				continue;
			b.append("  Model: ").append(card.Model).append(", serial number: ").append(card.SerialNumber)
					.append(", firmware: ").append(card.FirmwareVersion).append(", driver: ")
					.append(card.DriverVersion).append('\n');
			// numberofPorts bounds this loop, so hbaport must hold at least that many entries.
			for (int j = 0; j < card.numberofPorts; j++) {
				HBAport port = card.hbaport[j];
				// All 8 bytes of the port WWN are printed as hex.
				b.append("    Port ").append(j).append(": WWN ").append(Tool.getHexBytesString(port.PortWWN, 0, 8))
						.append(", state: ").append(port.PortState).append(", speed: ").append(port.PortSpeed)
						.append('\n');
			}
		}
		text.setText(b.toString());
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text));
		setSize(560, 360);
		setVisible(true);
	}
}
