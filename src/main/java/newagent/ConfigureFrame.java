/*
 * Builds and shows a Swing window that edits the agent's SSL, port, auto-discovery and event pull
 * settings, and shows the host SCSI device map beneath them. Each field starts from
 * AgentProperty.getValue when the frame is created, and the Save button's listener writes every
 * field back through AgentProperty.setValue. The device map is built once from the ControllerMgr's
 * host SCSI device list and placed in a scroll pane below the settings grid.
 */
package newagent;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The tray's Configure window: the settings that GetConfigInfor and SaveConfigInfor carry, saved
 * through AgentProperty.setValue, and the host device map.
 */
public class ConfigureFrame extends JFrame {
	/**
	 * These initialisers read AgentProperty when the frame is constructed, so a frame shows the
	 * values of that moment.
	 */
	JCheckBox ssl = new JCheckBox("SSL");
	JTextField port = new JTextField(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
	JTextField autoIP = new JTextField(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
	JTextField autoPort = new JTextField(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT));
	JTextField pullPeriod = new JTextField(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
	JButton save = new JButton("Save");
	DeviceMapPanel deviceMap;

	public ConfigureFrame(ControllerMgr conMgr) {
		super("Configure");
		ssl.setSelected(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue());
		// GridLayout(0, 2) gives two columns and as many rows as needed; the blank labels keep
		// each control in line with its label.
		JPanel settings = new JPanel(new GridLayout(0, 2));
		settings.add(ssl);
		settings.add(new JLabel());
		settings.add(new JLabel("Port"));
		settings.add(port);
		settings.add(new JLabel("Auto discovery IP"));
		settings.add(autoIP);
		settings.add(new JLabel("Auto discovery port"));
		settings.add(autoPort);
		settings.add(new JLabel("Event pull period"));
		settings.add(pullPeriod);
		settings.add(new JLabel());
		settings.add(save);
		save.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, ssl.isSelected());
			// Integer.parseInt throws NumberFormatException on text that is not a whole number;
			// the settings written before the failing field then stay saved, and those after it
			// are not written.
			AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, Integer.parseInt(port.getText().trim()));
			AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, autoIP.getText().trim());
			AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, Integer.parseInt(autoPort.getText().trim()));
			AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME, Integer.parseInt(pullPeriod.getText().trim()));
		}});
		deviceMap = new DeviceMapPanel(conMgr.getHostSCSIDevice());
		getContentPane().add(settings, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(deviceMap), BorderLayout.CENTER);
		setSize(600, 480);
		setVisible(true);
	}
}
