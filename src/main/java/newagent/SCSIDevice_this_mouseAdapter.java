/*
 * Forwards mouse presses, releases and clicks on a SCSIDevice to that device's own
 * this_mousePressed, this_mouseReleased and this_mouseClicked handlers.
 */
package newagent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SCSIDevice_this_mouseAdapter extends MouseAdapter {
	SCSIDevice adaptee;

	SCSIDevice_this_mouseAdapter(SCSIDevice adaptee) {
		this.adaptee = adaptee;
	}
	public void mousePressed(MouseEvent e) {
		adaptee.this_mousePressed(e);
	}
	public void mouseReleased(MouseEvent e) {
		adaptee.this_mouseReleased(e);
	}
	public void mouseClicked(MouseEvent e)
	{
		adaptee.this_mouseClicked(e);
	}
}
