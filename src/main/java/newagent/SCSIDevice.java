/*
 * Shows one SCSI device, built from its raw inquiry bytes, as a Swing button on a device map. The
 * constructor stores the address and the raw bytes, then calls parseData, setImage and jbInit in
 * that order. The order matters because setImage reads the type from parseData, and jbInit reads
 * the strings and icon those two set. The rect built in jbInit is shared by paintSelf,
 * isPointInRange and the release handler. That handler passes moves to the DeviceMapPanel given
 * through setDisplayPane.
 */
package newagent;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import tool.Tool;

public class SCSIDevice extends JButton{

  /**
   * Device type codes, compared against the five-bit value that parseData masks from byte 0;
   * values such as 0x0A, 0x0B and 0x10 have no constant here.
   */
  public static final int DIRECT_ACCESS_DEVICE     = 0x00;

  public static final int SEQUENTIAL_ACCESS_DEVICE = 0x01;

  public static final int PRINTER_DEVICE           = 0x02;

  public static final int PROCESSOR_DEVICE         = 0x03;

  public static final int WRITE_ONCE_DEVICE        = 0x04;

  public static final int CD_DVD_DEVICE            = 0x05;

  public static final int SCANNER_DEVICE           = 0x06;

  public static final int OPTI_MEMORY_DEVICE       = 0x07;

  public static final int MEDIUM_CHANGER_DEVICE    = 0x08;

  public static final int COMMUNICATION_DEVICE     = 0x09;

  public static final int STORAGE_CONTROLLER_DEVICE= 0x0C;

  public static final int ENCLOSURE_SERVICE_DEVICE = 0x0D;

  public static final int SIM_DIRECT_ACCESS_DEVICE = 0x0E;

  public static final int OPTI_CARD_DEVICE         = 0x0F;

  public static final int OBJECT_STORAGE_DEVICE    = 0x11;

  public static final int AUTOMATION_DEVICE        = 0x12;

  public static final int LOGICAL_UNIT_DEVICE      = 0x1E;

  public static final int UNKNOWN_DEVICE           = 0x1F;

  /**
   * Four marker bytes that isIFTDevice compares, in order, with data offsets 0xF0 through 0xF3.
   */
  public final static byte[] IFT_RECOGNIZE           = {
    0x6a, 0x1e, (byte)0xa0, 0x18
  };

  /**
   * Bus address fields start at -1, and the constructor always overwrites them.
   */
  int             path             = -1;

  int             id               = -1;

  int             lun              = -1;

  int              type;

  boolean         IFTDevice        = false;

  String          vendorID;

  String          productID;

  String          deviceTypeString;

  /**
   * Holds the caller's array itself, which getQueryData returns unchanged.
   */
  final byte[]    querydata;

  /**
   * Created at the end of jbInit from the preferred size; paintSelf moves it, and isPointInRange
   * and this_mouseReleased read it.
   */
  public Rectangle     rect            ;

  ImageIcon        imageIcon;

  TitledBorder     titledBorder1;

  DeviceMapPanel   pane;

  /**
   * Press position relative to the button, recorded by this_mousePressed.
   */
  int              xoff            = 0;

  int              yoff            = 0;

  public SCSIDevice(int path, int id, int lun, byte querydata[] ) {
    super();
    this.path      = path;
    this.id        = id;
    this.lun       = lun;
    this.querydata = querydata;
    parseData(querydata);
    setImage();
    try {
      jbInit();
    }
    catch (Exception e) {
    }

  }

  public void parseData(byte querydata[]) {

    // Keeps the low five bits only, so a first byte of 0x25 gives 0x05, which is CD_DVD_DEVICE.
    type   = querydata[0] & 0x1F;

    // Takes the one-byte value at offset 4 and adds 4 for the leading header bytes, so a value of
    // 0xEF gives len 0xF3, just enough for the marker check.
    int len = Tool.getInt(querydata,4,1) + 4;

    IFTDevice = isIFTDevice(querydata, len);

    // Reads eight bytes from offset 8 for the vendor and sixteen from offset 16 for the product,
    // trimming the padding spaces.
    vendorID = new String(Tool.getByte(querydata ,8,8)).trim();
    productID = new String(Tool.getByte(querydata ,16,16)).trim();
  }

  public void setDisplayPane(DeviceMapPanel pane){
    this.pane = pane;
  }

  /**
   * Returns true only when len is at least 0xF3 and all four marker bytes match; the first
   * mismatch stops the loop with false.
   */
  public boolean isIFTDevice(byte[] data, int len){

    boolean rc = true;

    if (len < 0xf3) return false;

    for (int i=0;len >= 0xf3 && i<4;i++){
      if (IFT_RECOGNIZE[i] != data[0xf0 + i]) {
        rc = false;
        break;
      }
    }

    return rc;
  }

  public byte[] getQueryData(){return querydata;}

  /**
   * Every branch loads the same image file, so only the label differs; any type not listed,
   * PRINTER_DEVICE included, is shown as UNKNOWN_DEVICE.
   */
  private void setImage() {

    if (type == SCSIDevice.STORAGE_CONTROLLER_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "STORAGE_CONTROLLER_DEVICE";
    }
    else
    if (type == SCSIDevice.CD_DVD_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "CD/DVD_DEVICE";
    }
    else
    if (type == SCSIDevice.DIRECT_ACCESS_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PHYSICAL_DISK";
    }
    else
    if (type == SCSIDevice.PROCESSOR_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PROCESSOR_DEVICE";
    }
    else {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "UNKNOWN_DEVICE";
    }

  }

  /**
   * Both edges count as inside, so with rect at (10,20) and size 30x40, the point (40,60) is in
   * range.
   */
  public boolean isPointInRange(int x ,int y){
    boolean rc = false;

    if ( x - rect.x >= 0 && x - rect.x <= rect.width &&
      y - rect.y >= 0 && y - rect.y <= rect.height)
      rc = true;

    return rc;
  }

  /**
   * Treats parentWidth as the horizontal centre and parentHeight as the top; a width of 32 with
   * parentWidth 100 puts rect.x at 84.
   */
  public void paintSelf(Graphics g,int parentWidth,int parentHeight){
    rect.x = parentWidth - (rect.width/2);
    rect.y = parentHeight;
    g.drawImage(imageIcon.getImage(),rect.x,rect.y,rect.width,rect.height,null);
  }

  public String toString(){
    return new StringBuilder().append("chl:").append(path )
      .append(",scsi id:").append(id )
      .append(",lun:").append(lun )
      .append(",type:").append(type ).append("(")
      .append( vendorID ).append(")").append("[")
      .append(IFTDevice ).append("]")
      .toString();
  }

  /**
   * The rect is sized only after the icon and border are set, so its preferred size includes both.
   */
  private void jbInit() throws Exception {
    this.setToolTipText("<Html>Type: " + deviceTypeString + "<br>Vendor: "
      + vendorID + "<br>Product: " + productID + "</Html>");
    titledBorder1   = new TitledBorder(BorderFactory.createEmptyBorder(),
      "ID: " + id + ", LUN: " + lun);

    this.setBorder(titledBorder1);

    this.setIcon(imageIcon);

    this.addMouseListener(new SCSIDevice_this_mouseAdapter(this));
    rect            = new Rectangle(0,0,this.getPreferredSize().width,
      this.getPreferredSize().height);
  }

  /**
   * A double click prints the toString summary to standard output.
   */
  void this_mouseClicked(MouseEvent e) {
    if (e.getClickCount()==2)
      System.out.println(this.toString());
  }

  void this_mousePressed(MouseEvent e) {
    xoff = e.getX();
    yoff = e.getY();
  }

  void this_mouseReleased(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    // Event coordinates are relative to the button, so adding rect.x and rect.y maps them into
    // rect's space; a release inside the button leaves it in place, and any other release needs
    // setDisplayPane to have been called.
    if (isPointInRange(x+rect.x,y+rect.y))
      return;

    pane.moveDevice(this,x,y);
  }
}
