package QuadeFen;

/**
 * Loads the native library named in dllName and declares native methods reached through it.
 * loadlibrary must return true before any native method is called. Each method is synchronized, so
 * one instance runs one native call at a time.
 */
public class HBAAPI {
	
	private static String dllName	= new String("IFTHBAAPI");
	public boolean	cls = true;

	/**
	 * Returns false instead of throwing when the library cannot be found or linked.
	 */
	public static boolean loadlibrary() {
		try{
            System.loadLibrary(dllName);
            return true;
		}catch(UnsatisfiedLinkError x){
            return false;
		}
	}	
	
	public synchronized native String	Version();
	public synchronized native int	Initialize();
	public synchronized native int	Terminate();
	public synchronized native int	GetNumberOfAdapters();
	public synchronized native int	OpenHBA(int i);
	public synchronized native int	CloseHBA(int i);
	public synchronized native String[]	GetHBAAttr(int i, byte [] buf);
	public synchronized native int	GetNumberOfPorts(int i);
	public synchronized native String[] GetPortsAttr(int i, int p, 
			byte[] attrBuf1, byte[] attrBuf2, byte[] attrBuf3, byte[] attrBuf4, byte[] attrBuf5);
}
