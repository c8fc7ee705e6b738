/*
 * Declares synchronized native entry points that are bound once loadlibrary has loaded the library
 * named by dllName; a link failure is printed and reported as false rather than thrown.
 */
package QuadeFen;

public class WMI {
	private static String dllName = new String("");

	public static boolean loadlibrary() {
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			x.printStackTrace();
			return false;
		}
	}
	
	 public boolean cls = true;
	 public synchronized native int IftWmiInitialize();
	 public synchronized native int IftWmiUnInitialize();
	 public synchronized native int Java_QuadeFen_WMI_IftWmiSetLoadBalancePolicy( byte [] policy, int policySize);
	 public synchronized native int Java_QuadeFen_WMI_IftWmiSetPathWeight( byte [] pathInfo, long vol, int weight, int Mode);
	 public synchronized native int Java_QuadeFen_WMI_IftWmiGetInstanceCount();
	 public synchronized native int Java_QuadeFen_WMI_IftWmiGetAllMpioInstance(Object [] MultiPathHW);
}
