/*
 * Declares the native entry points of the VdsRaid library and forwards its notifications to an
 * event manager, which must be set through setEvtMgr for notifications to be handled.
 */
package QuadeFen;

import java.util.ArrayList;

import newagent.VdsEvtMgr;

public class VdsRaid {
	private static String dllName = new String("VdsRaid");
	private VdsEvtMgr vdsEvtMgr;

	public static boolean loadlibrary() {
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			return false;
		}
	}

	public void setEvtMgr(VdsEvtMgr mgr){
		this.vdsEvtMgr = mgr;
	}	
	public synchronized native int Initialize();

	public synchronized native void Uninitialize();
			
    public synchronized native byte[] CmdHandler(byte[] input,int inputSize);
       
    /**
     * Passes only the notification list on; the count is unused, and notifications are dropped
     * while no manager is set.
     */
    public void onNotify(long lNumberOfNotifications,ArrayList pNotificationArray){
		if(vdsEvtMgr != null){
			vdsEvtMgr.notifyProcess(pNotificationArray);
		}
    }    
}
