package QuadeFen;

/**
 * Loads the native library named in dllName and declares native methods reached through it, taking
 * host, target and lun numbers, handles and caller-supplied arrays. loadlibrary must succeed
 * before any native call, and each method is synchronized, so one instance makes one native call
 * at a time.
 */
public class NRC {
  private static String dllName= new String("IFTNRC");

  /**
   * On a link failure the stack trace is printed and false is returned; nothing is thrown.
   */
  public static boolean loadlibrary(){
    try{
      System.loadLibrary(dllName);
      return true;
    }catch(UnsatisfiedLinkError x){
      x.printStackTrace();
      return false;
    }
  }

  public boolean   cls=true;
  public synchronized native String NrcVersion();
  public synchronized native int    NrcInitialize();
  public synchronized native int    NrcTerminate();
  public synchronized native void   ScanScsiBus();
  public synchronized native int    NrcGetInfo(int []info,int size);
  public synchronized native int    NrcOpenComm(int host_id, int target_id, int lun);
  public synchronized native int    NrcCloseComm(int handle);
  public synchronized native int    NrcPassThru(int handle, byte [] cmddata, int
		cmdlength, byte [] odata, int olen, int direction);
  public synchronized native int NrcGetAllDeviceNo();
  public synchronized native int NrcGetAllDeviceInfo(int [] host_id_array, int [] target_id_array, int [] lun_array, int [] device_info_len_array, byte [][] device_info_buffer_array);
}
