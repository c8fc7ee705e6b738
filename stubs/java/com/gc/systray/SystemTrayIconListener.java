/*
 * STAND-IN for the listener of the Windows tray-icon library com.gc.systray (a native DLL).
 */
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {
	void mouseClickedLeftButton(Point location, SystemTrayIconManager source);

	void mouseClickedRightButton(Point location, SystemTrayIconManager source);

	void mouseLeftDoubleClicked(Point location, SystemTrayIconManager source);

	void mouseRightDoubleClicked(Point location, SystemTrayIconManager source);
}
