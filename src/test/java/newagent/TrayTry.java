package newagent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import QuadeFen.NRC;

/**
 * Tries the tray on this machine (README): the agent initialised as Agent.main does, then its
 * tray, which Agent.main shows on Windows only. With a menu item's name as argument, it chooses
 * that item once a line arrives on standard input.
 */
public class TrayTry {
	static Agent start() {
		NRC.loadlibrary();
		Agent agent = new Agent();
		agent.init();
		new AgentTray(agent).init();
		return agent;
	}

	static <T> T find(Class<T> type, Component c, String text) {
		if (type.isInstance(c) && (text == null || text.equals(c instanceof JMenuItem ? ((JMenuItem) c).getText()
				: c instanceof Frame ? ((Frame) c).getTitle() : null)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(type, child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first showing component of this type (and title or text) in any window. */
	static <T> T find(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(type, w, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Right-clicks the tray window and chooses an item of its menu. */
	static void choose(String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JLabel tray = find(JLabel.class, find(Frame.class, "RAID Agent Tool"), null);
			tray.dispatchEvent(new MouseEvent(tray, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1,
					true, MouseEvent.BUTTON3));
			find(JMenuItem.class, item).doClick();
		});
	}

	public static void main(String[] args) throws Exception {
		start();
		if (args.length > 0 && System.in.read() >= 0)
			choose(args[0]);
	}
}
