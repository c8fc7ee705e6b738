/*
 * A small icon button on a DeviceMapPanel: a press records where inside the button it landed, a
 * release passes the release point to the panel's moveRowPoint, and a left double-click calls the
 * panel's resetView.
 */
package newagent;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class RowPoint extends JButton{
	public int x;
	public int y;
	public int xoff;
	public int yoff;
	DeviceMapPanel pane;
	ArrayList cols = new ArrayList();
	public RowPoint(int x,int y,DeviceMapPanel pane) {	
		this.x = x;
		this.y = y;
		this.pane = pane;
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void jbInit() throws Exception
	{
		this.addMouseListener(new RowPoint_this_mouseAdapter(this));
		this.setIcon(new ImageIcon("point.gif"));
		this.setMargin(new Insets(0, 0, 0, 0));
		this.setToolTipText("Click to Move or Double Click to Reset View");
	}

	void this_mousePressed(MouseEvent e) {
		xoff = e.getX();
		yoff = e.getY();
	}

	void this_mouseReleased(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		pane.moveRowPoint(this,x,y);
	}

	void this_mouseClicked(MouseEvent e) {
		if(e.getClickCount()==2&&e.getButton()==MouseEvent.BUTTON1)
		{
			pane.resetView();
		}
	}

	
}
