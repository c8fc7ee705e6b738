/*
 * STAND-IN for the Windows tray-icon library com.gc.systray (a native DLL). The "tray icon" is a
 * small window showing the tooltip; a right click opens the menu given to setRightClickView, and
 * clicks reach the listeners. It needs a display: initializeSystemDependent is false when headless.
 */
package com.gc.systray;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class SystemTrayIconManager {
	static ArrayList images = new ArrayList();
	final JFrame window;
	final ArrayList listeners = new ArrayList();
	JPopupMenu menu;

	public static boolean initializeSystemDependent() {
		return !GraphicsEnvironment.isHeadless();
	}

	/** The image's handle, or -1 when the file is missing. */
	public static int loadImage(String fileName) {
		if (!new File(fileName).isFile())
			return -1;
		images.add(fileName);
		return images.size() - 1;
	}

	public SystemTrayIconManager(int image, String tooltip) {
		window = new JFrame(tooltip);
		final JLabel label = new JLabel(tooltip);
		label.setToolTipText(tooltip);
		label.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) {
			Point p = e.getLocationOnScreen();
			boolean right = SwingUtilities.isRightMouseButton(e);
			for (int i = 0; i < listeners.size(); i++) {
				SystemTrayIconListener l = (SystemTrayIconListener) listeners.get(i);
				if (e.getClickCount() == 2) {
					if (right) l.mouseRightDoubleClicked(p, SystemTrayIconManager.this);
					else l.mouseLeftDoubleClicked(p, SystemTrayIconManager.this);
				} else if (right) l.mouseClickedRightButton(p, SystemTrayIconManager.this);
				else l.mouseClickedLeftButton(p, SystemTrayIconManager.this);
			}
			if (right && menu != null)
				menu.show(label, e.getX(), e.getY());
		}});
		window.getContentPane().add(label);
		window.setSize(220, 60);
	}

	public void addSystemTrayIconListener(SystemTrayIconListener l) {
		listeners.add(l);
	}

	public void setRightClickView(JPopupMenu menu) {
		this.menu = menu;
	}

	public void setVisible(boolean visible) {
		window.setVisible(visible);
	}
}
