/*
 * Bridges a binary request protocol to a native command library, with a list of database settings
 * that are suspended and resumed around volume locks. handle reads the opcode and either passes
 * the request straight to the native CmdHandler or builds a reply itself in the shared out_bs
 * buffer through fillHead and fillStatus. Settings are loaded from the .dbset file at construction
 * and rewritten in full after each add or remove. Volume information is cached in VolInfoByte and
 * refreshed by onNotifyDevStat. The native library must be loaded through loadlibrary before
 * construction, because the constructor already calls CmdHandler.
 */
package QuadeFen;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import newagent.Agent;

import org.apache.log4j.Logger;

import tool.LittleEndianDataOutputStream;
import tool.Tool;

public class SnapshotAgent {
    static Logger log=Logger.getLogger("agent_log");
    private static String dllName = new String("CommFunc");
    static int DAT_SRV_TYPE_NOT_FOUND=-1;
    static int DAT_SRV_TYPE_BAS=1;
    static int DAT_SRV_TYPE_BAT=2;
    final String dbSettingFileName=".dbset";
    public ArrayList<DBSetting> dbSettings = new ArrayList<DBSetting>();
    String OS_STRING=System.getProperty("os.name");
    Agent agent=null;

    public SnapshotAgent(Agent agent)
    {
        super();
        this.agent=agent;
        loadDbSetting();
        loadHostVolInfo();
    }

    /**
     * Returns false rather than throwing when the library cannot be linked, so the caller can
     * choose what to do without it.
     */
    public static boolean loadlibrary() {
        try {
            System.loadLibrary(dllName);
            return true;
        } catch (UnsatisfiedLinkError x) {
            log.debug("",x);
            return false;
        }
    }

    /**
     * Reply buffer shared by fillHead, fillStatus and the cmd_ methods; handle copies it out after
     * each local command, so its contents are only meaningful until the next request.
     */
    private ByteArrayOutputStream out_bs = new ByteArrayOutputStream();
    private LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(out_bs);

    final static int HEAD_CODE=0xfdfa0000;
    final static short HEAD_LEN=4;

    final static short CMD_LOGIN=0x01;      //Login(User/Passwd) opcode
    final static short CMD_GETALLVOLS=0x02;  //get all volumes opcode
    final static short CMD_GETPARTS=0x03;
    final static short CMD_SETPARTS=0x04;
    final static short CMD_FORMATPART=0x05;
    final static short CMD_RESCANBUS=0x06;
    final static short CMD_ASSIGNDRV=0x07;
    final static short CMD_REMOVEPATH=0x08;
    final static short CMD_DISMOUNT=0x09;

    final static short CMD_LOCKVOL=0x10;
    final static short CMD_UNLOCKVOL = 0x11;

    final static short CMD_ADDDBSET=0x100;
    final static short CMD_REMOVEDBSET=0x101;
    final static short CMD_GETDBSET=0x102;

    final static short CMD_VSSCREATESNAP=0x50;
    final static short CMD_VSSDELSNAP=0x51;
    final static short CMD_VSSDELALLSNAP=0x52;
    final static short CMD_VSSGETALLSNAP=0x53;

    HashMap HostVolInfo=new HashMap();
    byte[] VolInfoByte;

    /**
     * Queries the native side for all volumes and caches the reply, or caches null if the call
     * fails or the status read at offset 8 is nonzero, so a later cmd_getAllVols will ask again.
     */
    private synchronized void loadHostVolInfo()
    {
        byte [] getAllVols_tcp= { 0x00, 0x00, (byte)0xfa, (byte)0xfd, 0x00, 0x00, 0x02, 0x00};
        //request
        VolInfoByte=CmdHandler(getAllVols_tcp, 1024);
        if(VolInfoByte!=null)
        {
            int status=Tool.getInt(VolInfoByte,8,2);
            if(status!=0)
            {
                log.debug("loadHostVolInfo Error");
                VolInfoByte=null;
            }

        }
        else
        {
            log.debug("loadHostVolInfo Error");
        }


    }

    /**
     * Replaces the in-memory list with what DBSetting.read2Objs parses from the settings file.
     */
    public void loadDbSetting()
    {
        this.dbSettings.clear();
        dbSettings.addAll(DBSetting.read2Objs(this.dbSettingFileName));
    }
    /**
     * Rewrites the whole file as the toByte records of every setting in list order; errors are
     * printed and rethrown so callers can report failure.
     */
    public synchronized void writeDbSetting() throws IOException
    {
        try (FileOutputStream fout=new FileOutputStream(dbSettingFileName)) {
            for(Iterator i=dbSettings.iterator();i.hasNext();)
            {
                fout.write(((DBSetting)i.next()).toByte());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns a new list of the settings whose volId matches, or an empty list if none do.
     */
    public synchronized ArrayList getDbSettingByVolId(long volId)
    {
        ArrayList rc=new ArrayList();
        for(Iterator i=dbSettings.iterator();i.hasNext();)
        {
            DBSetting dbset=(DBSetting)i.next();
            if(dbset.volId==volId)
            {
                rc.add(dbset);
            }
        }
        return rc;
    }

    /**
     * Starts an 8-byte reply header: the head code, a zero short, then the opcode; callers append
     * status fields after it.
     */
    private void fillHead(int opcode) throws IOException
    {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        out.writeShort(0);
        out.writeShort(opcode);
    }
    /**
     * Same header as fillHead followed by the status and additional status shorts, giving a
     * complete status-only reply.
     */
    private void fillStatus(int opcode,short status,short add_status) throws IOException
    {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        out.writeShort(0);
        out.writeShort(opcode);
        out.writeShort(status);
        out.writeShort(add_status);
    }
    /**
     * Request carries a record count at offset 8 and the records from offset 10; a count that does
     * not match the parsed records gets status -1. Each incoming setting equal to a stored one
     * replaces it, so the list never holds two equal entries and the replaced one moves to the
     * end. The single int 0 fills both status shorts with zero. If the file write fails, the reply
     * becomes status -10, but the in-memory list keeps the changes.
     */
    private void cmd_adddbset(byte[] input,int inputSize) {
        try {
            int count=Tool.getInt(input, 8, 2);
            fillHead(CMD_ADDDBSET);
            ArrayList list=DBSetting.read2Objs(input, 10);
            if(list.size()!=count)
            {
                out.writeShort(-1);
                out.writeShort(0);
                return;
            }
            for(Iterator i=list.iterator();i.hasNext();)
            {
                DBSetting set=(DBSetting)i.next();
                if(dbSettings.contains(set)) //to avoid recopy with existed item
                {
                    dbSettings.remove(set);
                }
                dbSettings.add(set);
            }
            out.writeInt(0);
            writeDbSetting();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fillStatus(CMD_ADDDBSET,(short) -10,(short)0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Same request layout and status replies as cmd_adddbset; settings not present are ignored by
     * remove.
     */
    private void cmd_removedbset(byte[] input,int inputSize) {
        try {
            int count=Tool.getInt(input, 8, 2);
            fillHead(CMD_REMOVEDBSET);
            ArrayList list=DBSetting.read2Objs(input, 10);
            if(list.size()!=count)
            {
                out.writeShort(-1);
                out.writeShort(0);
                return;
            }
            for (Iterator i = list.iterator(); i.hasNext();) {
                DBSetting set = (DBSetting) i.next();
                dbSettings.remove(set);
            }
            out.writeInt(0);
            writeDbSetting();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fillStatus(CMD_REMOVEDBSET, (short) -10, (short) 0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Pages through the settings from the start index at offset 8. The success header is written
     * first and overwritten with status -1 when the index is out of range; index 0 is always
     * accepted, so an empty list yields total 0 and count 0. The reply is the status header, the
     * total count, the number returned, then the records.
     */
    private void cmd_getdbset(byte[] input,int inputSize) {
        try {
            ByteArrayOutputStream db_bs=new ByteArrayOutputStream();
            int st_index = Tool.getInt(input, 8, 2);
            fillStatus(CMD_GETDBSET,(short)0,(short)0);
            if(st_index!=0&&st_index>=dbSettings.size())
            {
                fillHead(CMD_GETDBSET);
                out.writeShort(-1);
                out.writeShort(0);
                return;
            }
            int count=0;
            // The size test is done before each record, so a page can pass 1024 bytes by one
            // record: with 300-byte records the sizes seen are 0, 300, 600 and 900, giving four
            // records and 1200 bytes.
            for (int i = st_index; i < dbSettings.size()
                    && db_bs.size() < 1024; i++) {
                db_bs.write(((DBSetting)dbSettings.get(i)).toByte());
                count++;
            }
            out.writeShort(dbSettings.size());
            out.writeShort(count);
            if(count>0)
                out.write(db_bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fillStatus(CMD_GETDBSET,(short) -10,(short)0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Suspends every database on the volume before the native lock so their data is flushed first;
     * a failing database is logged and the rest are still suspended.
     */
    private synchronized byte[] cmd_lockVol(byte[] input,int inputSize) {
        long basUid = Tool.getLong(input, 62, 8);
        log.debug("<< Snapshot Agent Sync Start on BAS id:0x"
                + Long.toHexString(basUid) + " >>");
        ArrayList dbs=getDbSettingByVolId(basUid);
        for (Iterator i = dbs.iterator(); i.hasNext();) {
            try {
                DBSetting db=(DBSetting)i.next();
                db.connect();
                db.suspendDb();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        log.debug("<< Snapshot Agent Sync flush/suspend db completed >>");
        byte[] out=null;
        log.debug("<< Snapshot Agent Sync lock Vol In >>");
        out=CmdHandler(input, inputSize);
        log.debug("<< Snapshot Agent Sync lock Vol Out >>");
        // A null native result is turned into a status -10 reply so the status check below always
        // has bytes to read.
        if(out==null)
        {
            try {
                fillStatus(CMD_LOCKVOL,(short)-10,(short)0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            out=out_bs.toByteArray();
        }
        int sts=Tool.getInt(out, 8, 2);
        if(sts!=0)
        {
            // Only the low 16 bits of the status are compared, so a sign-extended value still
            // matches these codes.
            if((sts&0xffff)==0xffff)
                log.debug("LockVolAndFlush->Open volume failed");
            else if((sts&0xffff)==0xfffe)
                log.debug("LockVolAndFlush->Lock failed");
            else if((sts&0xffff)==0xfffd)
                log.debug("LockVolAndFlush->Flush failed");
            else if((sts&0xffff)==0xfffc)
                log.debug("LockVolAndFlush->Has been locked");
            else if((sts&0xffff)==0xfffb)
                log.debug("LockVolAndFlush->Flush timeout");
            else
                log.debug("LockVolAndFlush->failed rc:0x"+ Integer.toHexString(sts));
        }
        else
        {
         log.debug("LockVolAndFlush->OK");
        }
        return out;
    }
    /**
     * The volume id follows a host count at offset 60 and a 4-byte entry per host: with 2 hosts it
     * sits at 64 + 4 * 2 = 72 and the request must hold at least 80 bytes. A negative count or a
     * request too short for that is answered with status -1 without calling the native side.
     */
    private synchronized byte[] cmd_unlockVol(byte[] input,int inputSize) {
        int available=Math.min(input.length,inputSize);
        int hc=available>=64?Tool.getInt(input,60,4):-1;
        long basOffset=64L+4L*hc;
        if(hc<0||basOffset+8>available)
        {
            log.debug("UnlockVol->invalid host count");
            try {
                fillStatus(CMD_UNLOCKVOL,(short)-1,(short)0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return out_bs.toByteArray();
        }
        long basUid=Tool.getLong(input,(int)basOffset,8);
        // The native unlock runs before the databases are resumed, the reverse of the order in
        // cmd_lockVol.
        byte[] rc=CmdHandler(input, inputSize);
        log.debug("<< Snapshot Agent Sync unlock on BAS id:0x"+Long.toHexString(basUid)+" >>");
        ArrayList dbs=getDbSettingByVolId(basUid);
        for (Iterator i = dbs.iterator(); i.hasNext();) {
            try {
                DBSetting db=(DBSetting)i.next();
                db.resumeDb();
                db.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        log.debug("<< Snapshot Agent Sync resume db completed>>");
        return rc;
    }
    /**
     * On Solaris or SunOS every request goes to the native side and refreshes the cache; elsewhere
     * the cached reply is returned and only a missing cache triggers a native query.
     */
    private synchronized byte[] cmd_getAllVols(byte[] input,int inputSize) {
        byte[] rc;
        if(OS_STRING.startsWith("Solaris") ||OS_STRING.startsWith("SunOS"))
        {
            rc=CmdHandler(input, inputSize);
            VolInfoByte=rc;
        }
        else
        {
            if(VolInfoByte!=null)
            {
                rc=VolInfoByte;
            }
            else
            {
                rc=CmdHandler(input, inputSize);
                VolInfoByte=rc;
            }
        }
        return rc;
    }
    public synchronized byte[] handle(byte[] input, int inputSize)
    {
        byte[] rc=null;
        // The opcode is read from offset 6, matching where fillHead places it.
        int op=Tool.getInt(input, 6, 2);
        switch (op) {
        case CMD_ADDDBSET:
            cmd_adddbset(input, inputSize);
            rc=this.out_bs.toByteArray();
            break;
        case CMD_REMOVEDBSET:
            cmd_removedbset(input, inputSize);
            rc=this.out_bs.toByteArray();
            break;
        case CMD_LOGIN:
        case CMD_GETPARTS:
        case CMD_SETPARTS:
        case CMD_FORMATPART:
        case CMD_ASSIGNDRV:
        case CMD_REMOVEPATH:
        case CMD_DISMOUNT:
        case CMD_VSSCREATESNAP:
        case CMD_VSSDELSNAP:
        case CMD_VSSDELALLSNAP:
        case CMD_VSSGETALLSNAP:
            rc=CmdHandler(input, inputSize);
            break;
        case CMD_GETALLVOLS:
            rc=cmd_getAllVols(input, inputSize);
            break;
        case CMD_GETDBSET:
            cmd_getdbset(input, inputSize);
            rc=this.out_bs.toByteArray();
            break;
        case CMD_RESCANBUS:
            // Rescan, lock and unlock also hold the agent's connection manager, so these run while
            // this object's lock is already held; any other code taking both locks must take them
            // in that order.
            synchronized(agent.conMgr)
            {
                rc = CmdHandler(input, inputSize);
            }
            break;
        case CMD_LOCKVOL:
            synchronized(agent.conMgr)
            {
                rc=cmd_lockVol(input, inputSize);
            }
            break;
        case CMD_UNLOCKVOL:
            synchronized(agent.conMgr)
            {
                rc=cmd_unlockVol(input,inputSize);
            }
            break;
        // Unknown opcodes get status -12 echoing the received opcode; if even that reply cannot be
        // written, null is returned.
        default:
            try
            {
                fillStatus(op, (short) -12, (short) 0);
                rc=out_bs.toByteArray();
                break;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                break;
            }
        }

        return rc;
    }
	/**
	 * Decodes the bytes with the platform default charset before logging.
	 */
	public synchronized void CommFuncLog(byte[] msg) {
		log.debug(new String(msg));
	}
	public synchronized native int Initialize(int flags);
    public synchronized native void Uninitialize();
    public native byte[] CmdHandler(byte[] input,int inputSize);
    public synchronized native boolean IsDbInMountPoint(int db_type,char drive,long id,byte[] path,int path_size);
    public synchronized native void Sync(int db_type,char drive,long id);
    /**
     * Ignores its arguments and reloads the whole volume list, so the cache used by cmd_getAllVols
     * reflects the latest device state.
     */
    public synchronized void onNotifyDevStat(int type,long index,ArrayList objs)
    {
        log.debug("onNotifyDevStat call(host vol infor update)");
        loadHostVolInfo();
    }
}
