package newagent;

/** One host bus adapter as Agent.scanhba reads it; the byte arrays have their HBA API sizes. */
public class HBAcard {
	public String Manufacturer, SerialNumber, Model, ModelDesc, NodeSymName, HardwareVersion,
			DriverVersion, OptionROMVersion, FirmwareVersion, VendorSpecificID, DriverName;
	public byte[] NodeWWN = new byte[8];
	public int numberofPorts;
	public HBAport[] hbaport;
}
