/*
 * Builds the byte arrays the agent sends back over its protocol, one static factory per reply or
 * notification. Each method sizes a fresh array as BASESIZE plus its payload length, fills the
 * header with one of the two setHeader overloads, writes the payload from offset 0x28, and calls
 * setCRC last, because the checksum covers every earlier byte. Replies copy the request header
 * from the incoming Message, while notifications write a new header with magic code and opcode.
 * toIPByte turns a host:port string into the four address bytes used by the lock messages.
 */
package newagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

public class MessageMgr {
	
	static final int FILE_TYPE_DIR = 0x01;
	static final int FILE_TYPE_FILE = 0x02;
	/**
	 * Fixed overhead of every message: the payload starts at 0x28 and the last 4 bytes hold the
	 * CRC, so an n-byte payload gives an array of n + 44 bytes.
	 */
	static int BASESIZE =0x2c;// 44=0x2c
	static boolean SSLENABLE = false;

	public MessageMgr() {
	}

	/**
	 * The 16-byte payload holds the agent's protocol version at 0x28-0x29, a fixed byte at 0x2a,
	 * agent version and platform at 0x2c-0x2f and 1 at 0x30; the other payload bytes stay zero.
	 */
	public static byte[] createLoginMsg(Message inMsg, byte proMaj, byte proMin)
	{
		byte[] rc = new byte[BASESIZE + 16];
		setHeader(inMsg.msg, rc, Code.ok, 16);
		rc[40] = Agent.PRO_MAJOR;
		rc[41] = Agent.PRO_MINOR;
		
		rc[42] = 97;
		rc[44] = Agent.VER_MAJOR;
		rc[45] = Agent.VER_MINOR;
		rc[46] = Agent.VER_ENG;
		rc[47] = Agent.PLATFORM;
		rc[48] = 1;

		setCRC(rc);
		return rc;
	}

	/**
	 * Header-only acknowledgement: 44 bytes, status ok, payload length 0.
	 */
	public static byte[] createLogoutMsg(Message inMsg)
	{
		byte[] rc = new byte[BASESIZE];
		setHeader(inMsg.msg, rc, Code.ok, 0);

		setCRC(rc);
		return rc;
	}

	/**
	 * Same header-only shape as the logout reply, with the caller's code in the status field at
	 * 0x10.
	 */
	public static byte[] createErrorMsg(Message inMsg, int errorCode) {
		byte[] rc = new byte[BASESIZE];
		setHeader(inMsg.msg, rc, errorCode, 0);
		setCRC(rc);
		return rc;
	}
	
	/**
	 * Only the first two of the 12 payload bytes are set, both to 1.
	 */
	public static byte[] createQueryMsg(Message inMsg)
	{
		byte[] rc = new byte[BASESIZE + 12];
		setHeader(inMsg.msg, rc, Code.ok, 12);
		rc[40]=1;
		rc[41]=1;
		setCRC(rc);
		return rc;
	}
	
	/**
	 * One 0x30-byte record per alive controller: bytes 1 and 3, the serial at record offset 4,
	 * this agent's IP at 8, and the serial again at 36. For record i = 1 the record starts at
	 * 0x58, the serial goes to 0x5c and 0x7c and the IP to 0x60. With no alive controllers the
	 * reply is a bare 44 bytes.
	 */
	public static byte[] createGetAllCommMsg(Message inMsg) 
	{
		int[] sn = Agent.getAliveController();
		byte[] rc = new byte[BASESIZE + 0x30 * sn.length];
		setHeader(inMsg.msg, rc, Code.ok, 0x30 * sn.length);

		for (int i = 0; i < sn.length; i ++) {
			rc[40+i*0x30]=1;
			rc[41+i*0x30]=3;
			Tool.setValue(rc, sn[i], 0x2C+i*0x30, 4);
			//写入本 agent 的 ip 地址
			System.arraycopy(Agent.ip, 0, rc, 0x30+i*0x30, 4);
			Tool.setValue(rc, sn[i], 0x4C+i*0x30, 4);
		}
		setCRC(rc);
		return rc;
	}

	/**
	 * The count sits at 0x30, eight bytes into the 12-byte payload; 0x28-0x2f stay zero.
	 */
	public static byte[] createGetAllCommCountMsg(Message inMsg) 
	{
		int count = Agent.getAliveCountOfController();
		byte[] rc = new byte[BASESIZE + 12];
		setHeader(inMsg.msg, rc, Code.ok, 12);
		Tool.setValue(rc, count, 0x30, 4);
		setCRC(rc);
		return rc;
	}
	
	//处理透传消息，即透传回来的消息直接当回结果
	public static byte[] createNdPassThroughMsg(Message inMsg, byte[] passOut)
	{
		// passOut becomes the payload unchanged, so the reply is passOut.length + 44 bytes;
		// passOut must not be null.
		byte[] rc = new byte[BASESIZE+passOut.length] ;
		setHeader(inMsg.msg, rc, Code.ok, passOut.length);
		System.arraycopy(passOut, 0, rc, 0x28, passOut.length);
		setCRC(rc);
		return rc;
	}

	/**
	 * Null events counts as no events, leaving an 8-byte payload of serial number and index. With
	 * 100 event bytes the array is 44 + 108 = 152 and the events start at 0x30.
	 */
	public static byte[] createGetEventMsg(Message inMsg, byte[] events,
			Index index,int serialNum)
	{
		int evtCount = 0;
		if (events != null)
		{
			evtCount = events.length;
		}
		byte[] rc = new byte[BASESIZE + evtCount+8];
		setHeader(inMsg.msg, rc, Code.ok, evtCount + 8);
		Tool.setValue(rc, serialNum, 0x28, 4);
		Tool.setValue(rc, index.index, 0x2c, 4);
		if (events != null)
		{
			System.arraycopy(events, 0, rc, 0x30, events.length);
		}
		
		setCRC(rc);
		return rc;

	}
	
	/**
	 * Unprompted notice, so the header is built from the opcode rather than copied from a request.
	 */
	public static byte[] createEventNotificationMsg(long index, int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 8];
		setHeader(rc, Code.EventNotification, Code.ok, 8);
		Tool.setValue(rc, serialNum, 0x28, 4);
		Tool.setValue(rc, index, 0x2C, 4);
		setCRC(rc);
		return rc;
	}
	
	/**
	 * The active flag chooses the value written to the opcode field at offset 4 (Code.ok or
	 * agent_not_in_active_mode); the status is ok either way.
	 */
	public static byte[] createActiveNotificationMsg(boolean active, int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 8];
		if(active)
			setHeader(rc, Code.ok, Code.ok, 8);
		else 
			setHeader(rc, Code.agent_not_in_active_mode, Code.ok, 8);
		Tool.setValue(rc, serialNum, 0x28, 4);
		setCRC(rc);
		return rc;
	}
	
	/**
	 * NewIp must contain ':' since toIPByte cuts at the first colon; the resolved address fills
	 * 0x2c-0x2f after the serial number.
	 */
	public static byte[] createLockHolderChangeMsg(String NewIp,int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 8];
		setHeader(rc, Code.LockHolderChange, Code.ok, 8);
		byte[] ips = toIPByte(NewIp);
		Tool.setValue(rc, serialNum, 0x28, 4);
		rc[44]=ips[0];
		rc[45]=ips[1];
		rc[46]=ips[2];
		rc[47]=ips[3];
		setCRC(rc);
		return rc;
	}
	
	public static byte[] createNotifyResetMsg(int op)
	{
		byte[] rc = new byte[BASESIZE + 4];
		setHeader(rc, Code.Agent_Reset_Shutdown_Notify, Code.ok, 4);
		// op takes 2 bytes; the other 2 payload bytes stay zero.
		Tool.setValue(rc, op, 0x28, 2 );
		setCRC(rc);
		return rc;
	}
	
	/**
	 * Payload: port (2 bytes) at 0x28, two zero bytes, agent IP at 0x2c, name length (2 bytes) at
	 * 0x30, then the hostname bytes. A 4-byte hostname gives a 14-byte payload and a 58-byte
	 * array.
	 */
	public static byte[] createHostUpMsg(int agentPort)
	{
		byte[] name = Agent.hostname.getBytes();
		byte[] rc = new byte[BASESIZE + 10 + name.length];
		setHeader(rc, Code.HostUp, Code.ok, 10 + name.length);
		Tool.setValue(rc, agentPort, 0x28, 2);
		System.arraycopy(Agent.ip, 0, rc, 0x2c, 4);
		Tool.setValue(rc, name.length, 0x30, 2);
		System.arraycopy(name, 0, rc, 0x32, name.length);
		setCRC(rc);
		return rc;
	}
	
	public static byte[] createNotifyUpdateMsg(byte[] msg,int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 0x14];
		setHeader(rc, Code.Agent_Data_Update_Notify, Code.ok, 0x14);
		Tool.setValue(rc, serialNum, 0x28, 4);
		// Only the first 16 bytes of msg are taken, so msg needs at least that many.
		System.arraycopy(msg, 0, rc, 0x2c, 0x10);
		
		setCRC(rc);
		return rc;
	}

	public static byte[] createRegisterMsg(Message inMsg, long currentIndex,
			long unackIndex, long startIndex,long logIndex ,int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 24];
		setHeader(inMsg.msg, rc, Code.ok, 24);
		Tool.setValue(rc, serialNum, 0x28, 4);
		// Four indexes follow the serial number in 4-byte steps; the last 4 of the 24 payload
		// bytes stay zero.
		Tool.setValue(rc, currentIndex, 0x2c, 4);
		Tool.setValue(rc, unackIndex, 0x30, 4);
		Tool.setValue(rc, startIndex, 0x34, 4);
		Tool.setValue(rc, logIndex, 0x38, 4);
		
		setCRC(rc);
		return rc;
	}
	/**
	 * Each element must be a byte[] of at least 24 bytes, copied as is to 0x28 + 24*i; three
	 * elements give a 72-byte payload.
	 */
	public static byte[] createRegisterMsg(Message inMsg, Vector indexs)
	{
		byte[] rc = new byte[BASESIZE + 24*indexs.size()];
		setHeader(inMsg.msg, rc, Code.ok, 24*indexs.size());
		for (int i=0;i<indexs.size();i++)
		{
			System.arraycopy((byte[])indexs.elementAt(i),0,rc,0x28+i*24,24);
		}
		setCRC(rc);
		return rc;
	}
	/**
	 * Same packing as the 24-byte variant, with 12-byte records.
	 */
	public static byte[] createNewRegisterMsg(Message inMsg, Vector indexs)
	{
		byte[] rc = new byte[BASESIZE + 12*indexs.size()];
		setHeader(inMsg.msg, rc, Code.ok, 12*indexs.size());
		for (int i=0;i<indexs.size();i++)
		{
			System.arraycopy((byte[])indexs.elementAt(i),0,rc,0x28+i*12,12);
		}
		setCRC(rc);
		return rc;
	}
	/**
	 * Each element must be a byte[] of at least 4 bytes, copied to 0x28 + 4*i.
	 */
	public static byte[] createNewUnRegisterMsg(Message inMsg,Vector serials)
	{
		byte[] rc = new byte[BASESIZE + 4*serials.size()];
		setHeader(inMsg.msg, rc, Code.ok, 4*serials.size());
		for (int i=0;i<serials.size();i++)
		{
			System.arraycopy((byte[])serials.elementAt(i),0,rc,0x28+i*4,4);
		}
		setCRC(rc);
		return rc;
	}
	
	public static byte[] createUnRegisterMsg(Message inMsg, Vector serials) 
	{
		byte[] rc = new byte[BASESIZE + 4*serials.size()];
		setHeader(inMsg.msg, rc, Code.ok, 4*serials.size());
		for (int i=0;i<serials.size();i++)
		{
			System.arraycopy((byte[])serials.elementAt(i),0,rc,0x28+i*4,4);
		}
		setCRC(rc);
		return rc;
	}
	
	public static byte[] createUnRegisterMsg(Message inMsg, int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 4];
		setHeader(inMsg.msg, rc, Code.ok, 4);
		Tool.setValue(rc, serialNum, 0x28, 4);
		setCRC(rc);
		return rc;
	}
	public static byte[] createAgentSetConfigMsg(Message inMsg)
	{
		byte[] rc = new byte[BASESIZE];
		setHeader(inMsg.msg, rc, Code.ok, 0);

		setCRC(rc);
		return rc;
	}
	
	public static byte[] createAgentGetHostName(Message inMsg)
	{
		
		String name;
		
		try 
		{
			// If the local host name can't be resolved, "Unknown" is sent; the payload is a 2-byte
			// length at 0x28 and the name at 0x2a.
			name = InetAddress.getLocalHost().getHostName();
		} catch (Exception e)
		{
			name = "Unknown";
		}
		byte[] rc = new byte[BASESIZE+2+name.length()] ;
		setHeader(inMsg.msg, rc, Code.ok, 2+name.length());
		Tool.setValue(rc,name.length(),0x28,2);
		System.arraycopy(name.getBytes(), 0, rc, 0x2a, name.length());
		setCRC(rc);
		return rc;
	}
	
	public static byte[] createAgentGetHostDeviceList(Message inMsg,ArrayList	list)
	{
		
		byte[] rc = new byte[BASESIZE + 4 + 4*list.size()];
		setHeader(inMsg.msg, rc, Code.ok, 4+4*list.size());
		
		// The count takes only 2 of the 4 reserved bytes; each device then fills a 4-byte slot
		// from 0x2c with path, id and lun cut to their low 8 bits, the fourth byte staying zero.
		Tool.setValue(rc, list.size(), 0x28, 2);
		
		int i=0;
		for(int pos=0x2c;i<list.size();pos+=4,i++)
		{
			rc[pos] = (byte)((SCSIDevice)list.get(i)).path;
			rc[pos+1] = (byte)((SCSIDevice)list.get(i)).id;
			rc[pos+2] = (byte)((SCSIDevice)list.get(i)).lun;
		}
		
		setCRC(rc);
		return rc;
	}

	public static byte[] createAgentGetHostDeviceInfor(Message inMsg,SCSIDevice device)
	{
		byte[] rc = new byte[BASESIZE + 0x100];
		setHeader(inMsg.msg, rc, Code.ok, 0x100);
		// getQueryData() must supply at least 0x100 bytes; exactly 256 are copied.
		System.arraycopy(device.getQueryData(), 0, rc, 0x28, 0x100);
		setCRC(rc);
		return rc;		
	}
	/**
	 * type is a bitmask: FILE_TYPE_DIR, FILE_TYPE_FILE, or 3 for both. Returns null when dir is
	 * missing or not a directory, and on any exception.
	 */
	public static byte[] createAgentGetHostDirView(Message inMsg,String dir,int type)
	{
		byte[] rc = null;
		Vector tmp = new Vector();
		try
		{
			// An empty or null dir lists the file-system roots by absolute path; hidden entries
			// are not skipped here.
			if(dir == null || dir.length()==0)
			{
				File[] root = File.listRoots();
				for(int i=0;i<root.length;i++)
				{
					String path = root[i].getAbsolutePath();
					// Any path containing A: or B: in either case is left out.
					if(path.indexOf("A:")<0&&path.indexOf("a:")<0&&path.indexOf("B:")<0&&path.indexOf("b:")<0)
					{
						if(root[i].isDirectory()&&(type&FILE_TYPE_DIR)>0)
							tmp.add(path);
						else if(!root[i].isDirectory()&&(type&FILE_TYPE_FILE)>0)
							tmp.add(path);
					}
				}
			}
			else 
			{
				File f = new File(dir);
				if(!f.exists() || !f.isDirectory())
				{
					return null;
				}
				// listFiles gives null for an unreadable directory; the loop then throws and the
				// catch makes the reply null.
				File[] childs = f.listFiles();
				for(int i=0;i<childs.length;i++)
				{
					String path = childs[i].getAbsolutePath();
					if(path.indexOf("A:")<0&&path.indexOf("a:")<0&&path.indexOf("B:")<0&&path.indexOf("b:")<0)
					{
						if(childs[i].isHidden())
							continue;
						if(childs[i].isDirectory()&&(type&FILE_TYPE_DIR)>0)
							tmp.add(childs[i].getName());
						else if(!childs[i].isDirectory()&&(type&FILE_TYPE_FILE)>0)
							tmp.add(childs[i].getName());
					}
				}
			}
			// Payload: a 4-byte count, then per name a 2-byte byte length and the bytes; names
			// "bin" and "etc" give 4 + 5 + 5 = 14 bytes.
			String name[] = new String[tmp.size()];
			tmp.toArray(name);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] count = new byte[4];
			Tool.setValue(count, name.length, 0, 4);
			bs.write(count);
			for(int i=0;i<name.length;i++)
			{
				byte[] nameBytes = name[i].getBytes();
				count = new byte[2];
				Tool.setValue(count, nameBytes.length, 0, 2);
				bs.write(count);
				bs.write(nameBytes);
			}
			
			bs.flush();
			bs.close();
			// The array is sized only now because the payload length is known only after the
			// stream is filled.
			rc = new byte[BASESIZE+bs.size()];
			System.arraycopy(bs.toByteArray(), 0, rc, 0x28, bs.size());
			setHeader(inMsg.msg, rc, Code.ok, bs.size());
			setCRC(rc);

			return rc;
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	/**
	 * aliveNumOfController must be at least the number of indexes from getAliveControllerIndex, or
	 * the slot writes run past the array. Property values that fail to parse throw
	 * NumberFormatException to the caller.
	 */
	public static byte[] createAgentGetConfigMsg(Message inMsg,EvtMgr[] evtMgr, int aliveNumOfController)
	{
		byte[] rc = new byte[BASESIZE + 12+8*aliveNumOfController];
		setHeader(inMsg.msg, rc, Code.ok, 12+8*aliveNumOfController);
	
		Tool.setValue(rc, Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue()?1:0, 0x28, 1);
		Tool.setValue(rc, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)), 0x2a, 2);
		byte ip[] = new byte[4];
		String ips = new String(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
		for(int i=0;i<4;i++)
		{
			int pos = ips.indexOf('.');
			if(i<3)
			{
				ip[i] = (byte)(Integer.parseInt(ips.substring(0,pos))&0xff);
				ips = ips.substring(pos+1);
			}
			else
			{
				ip[i] = (byte)(Integer.parseInt(ips)&0xff);
			}
		}
		System.arraycopy(ip, 0, rc, 0x2c, 4);
		Tool.setValue(rc, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)), 0x30, 2);
		Tool.setValue(rc, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 0x32,2);

		int[] aliveIndex = Agent.getAliveControllerIndex();
		// Slot j at 0x34 + 8*j holds serial number (4 bytes) and pull period (2 bytes) of the j-th
		// alive controller, looked up in evtMgr by its index.
		for(int j=0;j<aliveIndex.length;j++)
		{
			Tool.setValue(rc, evtMgr[aliveIndex[j]].serialNum, 0x34+j*8, 4);
			Tool.setValue(rc, evtMgr[aliveIndex[j]].pullPeriod, 0x38+j*8, 2);
		}
		setCRC(rc);
		return rc;
	}
	public static byte[] createAuthenticateMsg(Message inMsg,int serialNum) {
		byte[] rc = new byte[BASESIZE + 4];
		setHeader(inMsg.msg, rc, Code.ok, 4);
		Tool.setValue(rc, serialNum, 0x28, 4);
		setCRC(rc);
		return rc;
	}
	public static byte[] createClearLogMsg(Message inMsg,long curIndex,long sIndex,int serialNum)
	{
		byte[] rc = new byte[BASESIZE + 12];
		setHeader(inMsg.msg, rc, Code.ok, 12);
		Tool.setValue(rc, serialNum, 0x28, 4);
		Tool.setValue(rc, curIndex, 0x2C, 4);
		Tool.setValue(rc, sIndex, 0x30, 4);
		setCRC(rc);
		return rc;		
	}
	/**
	 * With no ip the status is ok and 0x2c-0x2f stay zero; otherwise the status is locked and the
	 * holder's host:port address goes there.
	 */
	public static byte[] createLockMsg(Message inMsg,int serialNum,String ip)
	{
		byte[] rc = new byte[BASESIZE + 8];
		Tool.setValue(rc, serialNum, 0x28, 4);
		if(ip == null)
		{
			setHeader(inMsg.msg, rc, Code.ok, 8);
		}
		else
		{
			setHeader(inMsg.msg, rc, Code.locked, 8);
			byte[] ips = toIPByte(ip);	
			rc[44]=ips[0];
			rc[45]=ips[1];
			rc[46]=ips[2];
			rc[47]=ips[3];
		}
		setCRC(rc);
		return rc;
	}
	
	/**
	 * Status is ok in both branches; a non-null ip only adds its address at 0x2c.
	 */
	public static byte[] createForceLockMsg(Message inMsg,int serialNum,String ip)
	{
		byte[] rc = new byte[BASESIZE + 8];
		Tool.setValue(rc, serialNum, 0x28, 4);
		if(ip == null)
		{
			setHeader(inMsg.msg, rc, Code.ok, 8);
		}
		else
		{
			setHeader(inMsg.msg, rc, Code.ok, 8);
			byte[] ips = toIPByte(ip);	
			rc[44]=ips[0];
			rc[45]=ips[1];
			rc[46]=ips[2];
			rc[47]=ips[3];
		}
		setCRC(rc);
		return rc;
	}
	
	/**
	 * Payload: file size, dataLen, the constant 12 (the data's offset within the payload), then
	 * all of data from 0x34; dataLen is written as given, whatever data.length is.
	 */
	public static byte[] createReadFileMsg(Message inMsg,byte[] data,int dataLen,long fileSize)
	{	
		byte[] rc = new byte[BASESIZE + 12+data.length];
		setHeader(inMsg.msg, rc, Code.ok, 12+data.length);
		Tool.setValue(rc, fileSize, 0x28, 4);
		Tool.setValue(rc,dataLen,0x2C,4);
		Tool.setValue(rc,12,0x30,4);
		System.arraycopy(data,0,rc,0x34,data.length);
		setCRC(rc);
		return rc;
	}
	public static byte[] createWriteFileMsg(Message inMsg)
	{
		byte[] rc = new byte[BASESIZE];
		setHeader(inMsg.msg, rc, Code.ok, 0);
		setCRC(rc);
		return rc;
	}
	public static byte[] createNotificationAckMsg(Message inMsg, long ackIndex,int serialNum)
	{
		byte[] rc = new byte[BASESIZE+8];
		setHeader(inMsg.msg, rc, Code.ok, 8);
		Tool.setValue(rc, serialNum, 0x28, 4);
		Tool.setValue(rc, ackIndex, 0x2C, 4);
		setCRC(rc);
		return rc;
	}
	/**
	 * Copies the request's first HEADER_LEN bytes, then sets byte 8 to 1, clears 0x12-0x13, and
	 * writes status at 0x10 and payload length at 0x14. The copy must come first or it would undo
	 * those writes.
	 */
	private static void setHeader(byte[] in, byte[] out, int status,int inputSize)
	{
		System.arraycopy(in, 0, out, 0, Message.HEADER_LEN);
		out[8]=1;
		out[0x12]=0;
		out[0x13]=0;
		Tool.setValue(out, status, 0x10, 2);
		Tool.setValue(out, inputSize, 0x14, 4);
	
	}
	/**
	 * Unprompted-message header: magic, header length, opcode, byte 8, status and payload length;
	 * other header bytes keep the new array's zeros.
	 */
	private static void setHeader(byte[] out,int opCode, int status,
			int inputSize) 
	{
		Tool.setValue(out, Code.Magic_Code, 0x00, 2);
		Tool.setValue(out, Message.HEADER_LEN, 2, 2);
		Tool.setValue(out, opCode, 4, 2);
		out[8]=1;
		Tool.setValue(out, status, 0x10, 2);
		Tool.setValue(out, inputSize, 0x14, 4);
	}

	public static byte[] createUnLockMsg(Message inMsg,int serialNum)
	{
		byte[] rc = new byte[BASESIZE+4];
		setHeader(inMsg.msg, rc, Code.ok, 4);
		Tool.setValue(rc, serialNum, 0x28, 4);
		setCRC(rc);
		return rc;
	}
	/**
	 * When the SSL property is true the last 4 bytes stay zero. Otherwise the CRC32 of all earlier
	 * bytes is stored low byte first, so 0x12345678 becomes 78 56 34 12.
	 */
	private static void setCRC(byte[] msg)
	{
		if(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue())
			return;
		int len = msg.length - 4;
		CRC32 crc = new CRC32();
		crc.update(msg,0,len);
		long rc = crc.getValue();
		for(int i=0;i<4;i++)
		{
			msg[len+i] = (byte)(rc&0xffL);
			rc >>= 8;
		}
	}
	/**
	 * A string without ':' throws StringIndexOutOfBoundsException; a failed lookup prints the
	 * trace and returns four zero bytes.
	 */
	private static byte[] toIPByte(String ip)
	{
		byte[] rc = new byte[4];
		ip = ip.substring(0,ip.indexOf(':'));
		try
		{
			rc = InetAddress.getByName(ip).getAddress();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rc;
	}
}
