/*
 * Starts the RAID agent. main loads the native NRC library, and optionally the snapshot and VDS
 * libraries (VDS only when PLATFORM is 'x'), then calls init. init builds the property table,
 * records the local IP and host name, scans HBAs, asks NRC for controller device ids and starts
 * two daemon threads on one shared ControllerMgr. The static per-controller arrays are indexed by
 * slot, and a slot counts as alive when its handler is non-negative and its evtMgr entry is
 * non-null. reset tears everything down through close() and runs init again, while exit saves the
 * properties and ends the JVM.
 */
package newagent;

import QuadeFen.HBAAPI;
import QuadeFen.NRC;
import QuadeFen.SnapshotAgent;
import QuadeFen.Syslog;
import QuadeFen.VdsRaid;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Agent{
  static Logger log;
  /**
   * Capacity of every per-controller array; controller.length is passed to NrcGetInfo as the
   * largest count it may fill.
   */
  final static byte MAXCOUNTOFCONTROLLER = 30;
  final static byte PRO_MAJOR = 0x03;
  final static byte PRO_MINOR = 0x04;
  final static byte VER_MAJOR = 0x03;
  final static byte VER_MINOR = 0x00;
  final static byte VER_ENG   = 0x09;
  /**
   * Static, so it is overwritten each time an Agent is constructed.
   */
  public static byte PLATFORM;

  /**
   * numOfController bounds every loop over the per-controller arrays and is forced to 0 when
   * NrcGetInfo reports zero or a negative count.
   */
  public static int numOfController= 0, numberofHba=0;
  public static int[] controller = new int[MAXCOUNTOFCONTROLLER]; //deviceId
  public static EvtMgr[] evtMgr = new EvtMgr[MAXCOUNTOFCONTROLLER];
  /**
   * A negative entry means no open comm handle; close() and the alive helpers skip such slots.
   */
  public static int[] handler = new int[MAXCOUNTOFCONTROLLER];
  public static long[] fail_time = new long[MAXCOUNTOFCONTROLLER];
  public static boolean[] active = new boolean[MAXCOUNTOFCONTROLLER];

  public VdsEvtMgr vdsEvtMgr;

  /**
   * Falls back to a fresh four-byte array when the local host cannot be resolved.
   */
  static byte[] ip;
  public static String hostname;

  static NRC nrc=null;
  static Syslog syslog = null;
  public static HBAcard[] hbacard;
  static VdsRaid vds;
  static SnapshotAgent snapshotAgent;
  public ControllerMgr conMgr;
  Thread conMT,conMTSSL;
  AgentProperty property;
  ScanThread scan;
  ScanControllerThread scanController;
  boolean isSupportSnapshotAgt = false;
  boolean isSupportVDS = false;
  public boolean isHBAFound=false;
  static{
    try{
      // A missing or unreadable agent_log.properties is ignored, so a logger is still obtained
      // below.
      PropertyConfigurator.configure("agent_log.properties");
    }catch(Exception e){
    }
    log = Logger.getLogger("agent_log");
  }
  public Agent(){
	  setPlatform();
  }
  // 'w' for Windows, 'x' for Windows 2003, otherwise the first letter of the OS name
  private void setPlatform(){
	  System.out.println( "Environment OS: " + System.getProperty("os.name") );
	  // Lowercased so the first letter can be compared to 'w'. For example, "Windows Server 2003"
	  // gives 'w' and then contains "2003", so it becomes 'x', while "Linux" gives 'l'.
	  String os = System.getProperty("os.name").toLowerCase();
	  PLATFORM = (byte)os.charAt(0);
	  if( PLATFORM == 'w' ){
		  if( os.indexOf("2003") != -1 )
			  PLATFORM = 'x';
		  else
			  PLATFORM = 'w';
	  }  
  }
  /**
   * If the HBAAPI library does not load, isHBAFound stays false and hbacard and numberofHba keep
   * their previous values.
   */
  public void scanhba(){
    HBAAPI hba = new HBAAPI();
    if(HBAAPI.loadlibrary())
      isHBAFound = true;
    if(isHBAFound){
      hba.Initialize();
      numberofHba = hba.GetNumberOfAdapters();
      System.out.println("scanhba() -- numberofHba: "+numberofHba);
      // Sized to the adapter count, but a slot stays null when OpenHBA for it returns nonzero, so
      // readers must check for null.
      hbacard = new HBAcard[numberofHba];
      for(int i=0;i<numberofHba;i++){
        if(hba.OpenHBA(i)==0){
          hbacard[i] = new HBAcard();
          // The attribute strings come back in an array read by position: 0 to 10 for the adapter
          // here, and 0 to 8 for each port below.
          String[] buffer = hba.GetHBAAttr( i,hbacard[i].NodeWWN);
          hbacard[i].Manufacturer = buffer[0];
          hbacard[i].SerialNumber = buffer[1];
          hbacard[i].Model = buffer[2];
          hbacard[i].ModelDesc = buffer[3];
          hbacard[i].NodeSymName = buffer[4];
          hbacard[i].HardwareVersion = buffer[5];
          hbacard[i].DriverVersion = buffer[6];
          hbacard[i].OptionROMVersion = buffer[7];
          hbacard[i].FirmwareVersion = buffer[8];
          hbacard[i].VendorSpecificID = buffer[9];
          hbacard[i].DriverName = buffer[10];
          hbacard[i].numberofPorts = hba.GetNumberOfPorts(i);
          hbacard[i].hbaport = new HBAport[hbacard[i].numberofPorts];
          for(int j=0;j<hbacard[i].numberofPorts;j++){
            hbacard[i].hbaport[j] = new HBAport();
            buffer = hba.GetPortsAttr(i,j,
                          hbacard[i].hbaport[j].NodeWWN,
                          hbacard[i].hbaport[j].PortWWN,
                          hbacard[i].hbaport[j].PortSupportedFc4Types,
                          hbacard[i].hbaport[j].PortActiveFc4Types,
                          hbacard[i].hbaport[j].FabricName);
            hbacard[i].hbaport[j].PortFcId = buffer[0];
            hbacard[i].hbaport[j].PortType = buffer[1];
            hbacard[i].hbaport[j].PortState = buffer[2];
            hbacard[i].hbaport[j].PortSupportedClassofService = buffer[3];
            hbacard[i].hbaport[j].PortSymbolicName = buffer[4];
            hbacard[i].hbaport[j].OSDeviceName = buffer[5];
            hbacard[i].hbaport[j].PortSupportedSpeed = buffer[6];
            hbacard[i].hbaport[j].PortSpeed = buffer[7];
            hbacard[i].hbaport[j].PortMaxFrameSize = buffer[8];
          }
          // Only adapters that opened successfully are closed here; Terminate runs once after
          // every adapter is handled.
          hba.CloseHBA(i);
        }
      }
      hba.Terminate();
    }
  }

  /**
   * Order matters: the property table is loaded first, a missing Syslog native library leaves
   * syslog null, and NrcInitialize runs before NrcGetInfo fills controller with device ids. rc is
   * 0 on both branches.
   */
  public int init(){
    property = new AgentProperty();
    try {
      syslog = new Syslog();
    } catch (UnsatisfiedLinkError ule){
    }
    System.out.println("newAgent init...........");
    int rc=0;

    nrc = new NRC();
    setIp();
    setHostname();

    scanhba();
    nrc.NrcInitialize();
    numOfController = nrc.NrcGetInfo(controller,controller.length);
    if(numOfController<=0){
      System.out.println("Agent can't find any controller exists!");
      rc=0;
      numOfController=0;
    }else{
      System.out.println("\ntotal number of controllers: " + numOfController);
      conMgr = new ControllerMgr(this);
    }
    // Ensures a ControllerMgr exists even with no controllers, and after reset has nulled conMgr.
    if(conMgr == null)
      conMgr = new ControllerMgr(this);
    // Both threads run the same ControllerMgr instance and differ only by thread name. As daemons,
    // they do not keep the JVM alive.
    conMT = new Thread(conMgr,"NONSSL");
    conMTSSL = new Thread(conMgr,"SSL");
    conMT.setDaemon(true);
    conMTSSL.setDaemon(true);
    conMT.start();
    conMTSSL.start();
    scanController = new ScanControllerThread(this);
    return rc;
  }

  public static String version(){
    return "3.0I";
  }

  /**
   * finish writes the current table to agent.ini before clear, then close releases native
   * resources before System.exit(0).
   */
  public void exit(){
    System.out.println("Agent Exit!");
    if(property!=null){
      property.finish();
      property.clear();
      property=null;
    }
    close();
    System.exit(0);
  }

  public void reset(){
    // Done before the property save and before the re-initialisation of snapshot and VDS, so those
    // can start again. Snapshot and VDS restart only if main created their objects.
    close();//close nrc... and other connections.
    if(property!=null){
      property.finish();
      property.clear();
      property = null;
    }
    conMgr = null;
    scan = null;
    System.out.println("Agent Reset!");
    System.gc();
    // close() ended snapshot and VDS support; they start again as main() started them
    if(snapshotAgent!=null && snapshotAgent.Initialize(1)==0) isSupportSnapshotAgt = true;
    if(vds!=null && vds.Initialize()==0) isSupportVDS = true;
    init();
  }

  private void setIp() {
    try {
      ip = InetAddress.getLocalHost().getAddress();
    } catch ( UnknownHostException e ) {
      ip = new byte[4];
    }
  }

  private void setHostname() {
    try {
      hostname = java.net.InetAddress.getLocalHost().getHostName();
    } catch ( UnknownHostException e ) {
      hostname = "localhost";
    }
  }

  private void close() {
	  // Only slots below numOfController with a non-negative handler are closed. Each flag is
	  // cleared after Uninitialize, so a second close() skips it.
	  for (int i=0; i<numOfController; i++) {
		  if (handler[i] >= 0) nrc.NrcCloseComm(handler[i]);
	  }
	  nrc.NrcTerminate();
	  if (isSupportVDS) {
		  vds.Uninitialize();
		  isSupportVDS = false;
	  }
	  if (isSupportSnapshotAgt) {
		  snapshotAgent.Uninitialize();
		  isSupportSnapshotAgt = false;
	  }
  }

  public static int getAliveCountOfController(){
    int rc=numOfController;
    for(int i=0;i<numOfController;i++){
      log.debug("getAliveCountOfController handler["+i+"]:"+handler[i]);
      // Starts from the controller count and subtracts one per dead slot. For example, with 3
      // controllers, handler {2,-1,5} and evtMgr[2] null, the result is 3-1-1 = 1.
      if(handler[i]<0 || evtMgr[i] == null) rc--;
    }
    return rc;
  }

  public static int[] getAliveController(){
    // Sized by the same alive test used in the loop, so j ends equal to the array length. This one
    // returns device ids, while getAliveControllerIndex returns slot indexes.
    int rc[] = new int[getAliveCountOfController()];
    int j=0;
    for(int i=0;i<numOfController;i++){
      if(handler[i]>=0 && evtMgr[i] != null) rc[j++]=controller[i];
    }
    return rc;
  }

  public static int[] getAliveControllerIndex(){
    int rc[] = new int[getAliveCountOfController()];
    int j=0;
    for(int i=0;i<numOfController;i++){
      if(handler[i]>=0 && evtMgr[i] != null) rc[j++] = i;
    }
    return rc;
  }

  public static void main( String[] args ){
    log.debug("\n\n<<<<<<<<<<<<<<<<<<<  Agent Start(3.0.9)>>>>>>>>>>>>>>>>>>>>>>>>");
    // Without the NRC library the agent cannot run, so it exits with status 0.
    if(!NRC.loadlibrary()){
      System.out.println("New RaidComm load error");
      System.exit(0);
    }
    // Constructed before the VDS check because the constructor sets PLATFORM.
    Agent agent = new Agent();
    log.debug("name:"+System.getProperty("os.name"));
    log.debug("arch:"+System.getProperty("os.arch"));
    log.debug("os version:"+System.getProperty("os.version"));

    if(!SnapshotAgent.loadlibrary()){
      log.debug("Snapshot Agent DLL load error!");
    }else{
      snapshotAgent = new SnapshotAgent(agent);
      // A result of 0 enables snapshot support; any other value leaves the flag false.
      int c = snapshotAgent.Initialize(1);
      log.debug("Snapshot Agent init: "+c);
      if(c==0) agent.isSupportSnapshotAgt = true;
    }

    // VDS is only used on Windows 2003
    if (PLATFORM == 'x'){
        if(!VdsRaid.loadlibrary()){
        	log.debug("VDS load error");
        }else{
        	vds = new VdsRaid();
        	int c = vds.Initialize();
        	log.debug("VDS init: "+c);
        	if(c==0) agent.isSupportVDS = true;
        } 
    }

    if(agent.init()<0){
      log.debug("Agent nrc init error");
    }

	try{
		Thread.currentThread().sleep(2000);
	}catch(Exception fs){
	}

	// The tray is shown only on the two Windows platform codes.
	if( PLATFORM == 'w' || PLATFORM == 'x' )
		new AgentTray(agent).init();

  }

  /**
   * Exits immediately, without exit()'s property save or close().
   */
  public static void stopJavaService(String args[]) {
    System.out.println("Agent Stop!");
    System.exit(0);
  }

}
