package newagent;

import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * The host device map: one RowPoint per SCSI channel (path) with that channel's devices in its
 * row. Devices and row points can be dragged; a double click on a row point lays out afresh.
 */
public class DeviceMapPanel extends JPanel {
	static final int ROW_HEIGHT = 90, COL_WIDTH = 110, LEFT = 10, TOP = 10, DEVICE_LEFT = 60;
	ArrayList rows = new ArrayList();

	public DeviceMapPanel(ArrayList devices) {
		super(null);
		TreeMap byPath = new TreeMap();
		for (int i = 0; i < devices.size(); i++) {
			SCSIDevice dev = (SCSIDevice) devices.get(i);
			RowPoint p = (RowPoint) byPath.get(new Integer(dev.path));
			if (p == null) {
				p = new RowPoint(LEFT, TOP + byPath.size() * ROW_HEIGHT, this);
				byPath.put(new Integer(dev.path), p);
				add(p);
			}
			p.cols.add(dev);
			dev.setDisplayPane(this);
			add(dev);
		}
		rows.addAll(byPath.values());
		resetView();
	}

	public void resetView() {
		for (int r = 0; r < rows.size(); r++) {
			RowPoint p = (RowPoint) rows.get(r);
			p.x = LEFT;
			p.y = TOP + r * ROW_HEIGHT;
			p.setBounds(p.x, p.y, p.getPreferredSize().width, p.getPreferredSize().height);
			for (int c = 0; c < p.cols.size(); c++) {
				SCSIDevice dev = (SCSIDevice) p.cols.get(c);
				// the titled border draws its title 7 px in from each side
				int titleWidth = dev.getFontMetrics(dev.titledBorder1.getTitleFont())
						.stringWidth(dev.titledBorder1.getTitle()) + 14;
				dev.setBounds(DEVICE_LEFT + c * COL_WIDTH, p.y, Math.max(dev.getPreferredSize().width, titleWidth),
						dev.getPreferredSize().height);
			}
		}
		setPreferredSize(new java.awt.Dimension(DEVICE_LEFT + maxCols() * COL_WIDTH, TOP + rows.size() * ROW_HEIGHT));
		revalidate();
		repaint();
	}

	private int maxCols() {
		int n = 0;
		for (int r = 0; r < rows.size(); r++)
			n = Math.max(n, ((RowPoint) rows.get(r)).cols.size());
		return n;
	}

	/** x, y: where the mouse was released, relative to the device. */
	public void moveDevice(SCSIDevice dev, int x, int y) {
		dev.setLocation(dev.getX() + x - dev.xoff, dev.getY() + y - dev.yoff);
		repaint();
	}

	/** Moves the row point and its row's devices by the same distance. */
	public void moveRowPoint(RowPoint p, int x, int y) {
		int dx = x - p.xoff, dy = y - p.yoff;
		p.x += dx;
		p.y += dy;
		p.setLocation(p.getX() + dx, p.getY() + dy);
		for (int c = 0; c < p.cols.size(); c++) {
			SCSIDevice dev = (SCSIDevice) p.cols.get(c);
			dev.setLocation(dev.getX() + dx, dev.getY() + dy);
		}
		repaint();
	}
}
