/*
 * Holds the agent's shared int constants: command codes, result status codes, client type codes
 * and update-notification kinds. Being an interface, its constants can be used unqualified by
 * implementing classes.
 */
package newagent;

public interface Code{
  public static final int Magic_Code = 0x0AEFA;
  /**
   * Command codes run from 0x03 to 0x4D, and the trailing comments give the decimal values.
   */
  public static final int PassThrough = 0x03;//3    	
  public static final int NdPassThrough = 0x04;//4    	
  public static final int GetAllComm = 0x05;//5
  public static final int Register = 0x08;//8
  public static final int GetEvent = 0x09;//9
  public static final int GetAllCommCount = 0x0A;//10
  public static final int UnRegister = 0x0B;//11
  public static final int LogIn = 0x32;//50
  public static final int LogOut = 0x33;//51
  public static final int EventNotification = 0x34;//52
  public static final int Alive = 0x35;//53
  public static final int Lock = 0x36;//54
  public static final int UnLock = 0x37;//55
  public static final int ReadFile = 0x38;//56
  public static final int WriteFile = 0x39;//57
  public static final int ForceLock = 0x3A;//58
  public static final int LockHolderChange = 0x3B;//59
  public static final int QueryMode = 0x3C;//60
  public static final int ModeChange = 0x3D;//61
  public static final int NotificationAck = 0x3E;//62
  public static final int NewRegister = 0x3F;//63
  public static final int NewUnRegister = 0x40;//64
  public static final int HostUp = 0x43;//67
  public static final int HostDown = 0x44;//68
  public static final int GetAllHosts = 0x45;//69
  public static final int GetHostInfo = 0x46;//70
  public static final int GetEventIdx = 0x47;//71
	public static final int Authenticate = 0x48;//72
	public static final int ClearLog = 0x49;//73
	public static final int LockAnyway = 0x4B;//75
	public static final int SCANSCSIBUS = 0x4D; // 77
	/**
	 * The Agent_ commands use 0x61 to 0x85 and are not listed in numeric order. For example,
	 * Agent_Reset_Shutdown is 0x61 and Agent_Reset_Shutdown_Notify is 0x71.
	 */
	public static final int Agent_Get_Host_Device_List = 0x81;
	public static final int Agent_Get_Host_Device_Infor = 0x82;
	public static final int Agent_Get_Host_Name = 0x83;
	public static final int Agent_VDS_Support = 0x85;
	public static final int Agent_Reset_Shutdown = 0x61;
	public static final int Agent_SSL = 0x62;
	public static final int Agent_PORT = 0x63;
	public static final int Agent_AutoDiscovery_IP_Port = 0x64;
	public static final int Agent_Pull_Event_Period = 0x65;
	public static final int Agent_Get_Config_Infor = 0x66;
	public static final int Agent_Save_Config_Infor = 0x67;
	public static final int Agent_Authenticate = 0x68;
	public static final int Agent_Set_Password = 0x69;
	public static final int Agent_Reset_Shutdown_Notify = 0x71;
	public static final int Agent_Data_Update_Notify = 0x72;
	public static final int Agent_Proxy_Key_Authenticate = 0x75;
	public static final int Agent_Get_Host_Directory_View = 0x76;
  /**
   * Status codes span 344 to 371. Success is ok = 350 rather than 0, and 356 and 366 to 369 are
   * not assigned here.
   */
  public static final int locked = 344;
  public static final int password_mismatch = 345;
  public static final int not_authenticated = 346;
  public static final int unsupported_protocol_version = 347;
  public static final int invalid_command = 348;
  public static final int invalid_device_id = 349;
  public static final int ok = 350;
  public static final int bad_header = 351;
  public static final int invalid_client = 352;
  public static final int not_logged_in = 353;
  public static final int agent_init = 354;
  public static final int agent_busy = 355;
  public static final int invalid_data = 357;
  public static final int file_not_exist = 358;
  public static final int cannot_create_file = 359;
  public static final int not_locked = 360;
  public static final int not_lock_holder = 361;
  public static final int agent_not_in_active_mode = 362;
  public static final int redundant_npc = 363;
  public static final int event_operation_disabled = 364;
  public static final int guest_not_permit = 365;
	public static final int agent_not_authenticated = 370;
	public static final int not_supported_platform = 371;
  /**
   * Client type codes 0 to 8, with UNKNOWN as 0.
   */
  public static final int UNKNOWN = 0;
  public static final int PRIMARY = 1;
  public static final int SECONDARY = 2;
  public static final int NPC = 3;
  public static final int GUI = 4;
  public static final int EVENTMONITOR = 5;
  public static final int OTHER = 6;
  public static final int VDS = 7;
  public static final int SUPER = 8;

	/**
	 * Snapshot_Protocol and EonPath_Command are both 3000, so they cannot both be case labels in
	 * one switch.
	 */
	public static final int Snapshot_Protocol=3000;
	/**
	 * Update kinds run from 0 to 13, with 9 and 12 not assigned here. Their values overlap the
	 * command codes, so they must not be mixed in one switch.
	 */
	public static final int PAGE_UPDATE=0;
	public static final int CHANNEL_UPDATE=1;
	public static final int LDLV_UPDATE=2;
	public static final int PARTITION_UPDATE=3;
	public static final int MAPPING_UPDATE=4;
	public static final int DISK_UPDATE=5;
	public static final int CONTROLLER_DOWN=6;
	public static final int MISCCMD_UPDATE=7;
	public static final int EVENT_UPDATE=8;
	public static final int DATASERVICE_UPDATE=10;
	public static final int STATISTICS_UPDATE=11;
	public static final int OUTBAND_LOCK_UPDATE=13;
	public static final int EonPath_Command=3000;
}
