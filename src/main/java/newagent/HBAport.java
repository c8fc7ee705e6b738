package newagent;

/** One port of an HBAcard; WWNs are 8 bytes and FC-4 type lists 32, as in the HBA API. */
public class HBAport {
	public byte[] NodeWWN = new byte[8];
	public byte[] PortWWN = new byte[8];
	public byte[] PortSupportedFc4Types = new byte[32];
	public byte[] PortActiveFc4Types = new byte[32];
	public byte[] FabricName = new byte[8];
	public String PortFcId, PortType, PortState, PortSupportedClassofService, PortSymbolicName,
			OSDeviceName, PortSupportedSpeed, PortSpeed, PortMaxFrameSize;
}
