/*
 * Pulls events one at a time from a single controller on its own thread, keeps them in a
 * per-serial-number log file of 160-byte CRC-checked records, and serves them back by agent index.
 * run asks the controller for the event at controlIndex. Each accepted event gets the next
 * agentIndex and joins evtList. When the controller has nothing newer, the unsaved tail of evtList
 * is appended to the file, optionally sent to syslog, and the server is told. The file holds
 * consecutive indices starting at agentLogIndex, which passEvents relies on, and savedPos marks
 * how much of evtList is already on disk.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import tool.Tool;

public class EvtMgr extends Thread {

	static Logger log = Logger.getLogger("agent_log");
	static final int EVTLEN = 128;
	static final int AGENTEVTLEN = 152;
	static final int CHECKOFFSET = 156;
	static final String LOGPATH = "log";
	static final int EVTSAVESIZE = 160;
	static final int CACHESIZE = 100;
	CRC32 crc = new CRC32();
	String logFile;
	ControllerMgr server;
	int pullPeriod;
	/**
	 * Seconds run sleeps before each poll. 0 polls again at once; pullPeriod is used once the
	 * controller has nothing new.
	 */
	int chkTime = 0;
	/**
	 * Whole records in the log file, which is also the record position where the next write goes.
	 */
	long countInLog = 0;
	/**
	 * Controller-side index of the next event to request.
	 */
	long controlIndex = 0;
	/**
	 * Agent index the next accepted event will get, one past the last assigned.
	 */
	long agentIndex = 0;
	/**
	 * Agent index of the first record in the log file.
	 */
	long agentLogIndex = 0;
	long agentSIndex = 0;
	Event lastEvt = null;
	float period;
	int timeZone;
	long initTime;
	boolean needNotify = false;
	int majpro;
	int minpro;
	public String controllerName;
	public String modelName;
	public int serialNum;
	List evtList = Collections.synchronizedList(new ArrayList());
	/**
	 * How many leading evtList entries are already written to the file.
	 */
	int savedPos = 0;

	public boolean support_data_update_notify = false;

	public boolean slot_based_assign = false;

	/**
	 * Added to the slot bit of each event in run: 1 flips it and 0 keeps it.
	 */
	public int primary_in_slot = 0;
	ArrayList updatelist = new ArrayList(); 
	public EvtMgr(ControllerMgr cs, int period, int maj, int min, int sn) {
		this.pullPeriod = period;
		this.majpro = maj;
		this.minpro = min;
		this.serialNum = sn;
		this.server = cs;
		// The path is log/<serial in decimal>.log; readEvents then restores the counters from it.
		this.logFile = LOGPATH + File.separator + Integer.toString(sn)
				+ ".log";
		readEvents();
	}

	public void readEvents() {
		RandomAccessFile logfilein = null;
		try {
			// With no file yet, the log directory is created so later writes can open the file,
			// and every counter stays at zero.
			if (!new File(logFile).exists()) {
				new File(new File(logFile).getParent()).mkdirs();
				return;
			}

			// Records with bad checksums are dropped first, so the counts and indexes read below
			// come from valid records only.
			checkLogFile();

			File f = new File(logFile);
			logfilein = new RandomAccessFile(f, "r");
			if (f.length() == 0) {
				logfilein.close();
				return;
			}
			byte[] buffer = new byte[EVTSAVESIZE];
			logfilein.read(buffer);
			Event evt = new Event(buffer);
			agentLogIndex = evt.index;
			countInLog = f.length() / EVTSAVESIZE;
			logfilein.seek((countInLog - 1) * EVTSAVESIZE);
			logfilein.read(buffer);
			lastEvt = new Event(buffer);

			log.debug(serialNum + ":" + "Event size in log:" + countInLog);
			// Numbering continues after the last stored event, e.g. a last index of 41 makes the
			// next one 42.
			agentIndex = lastEvt.index + 1;
			agentSIndex = agentIndex;
			log.debug("last Event:" + lastEvt);
			logfilein.close();
		} catch (IOException e) {

			e.printStackTrace();
			log.debug("", e);
			try {
				if (logfilein != null)
					logfilein.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
	}

	// Keeps only records whose CRC matches; the original file is kept as "_old".
	private void checkLogFile() {
		if (new File(logFile).length() > 0) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;

			try {
				in = new BufferedInputStream(new FileInputStream(logFile));
				out = new BufferedOutputStream(new FileOutputStream(logFile+"_chk"));
				byte[] buf = new byte[EVTSAVESIZE];
				int c;
				// Stops at the first read that returns fewer than 160 bytes, so a trailing partial
				// record is dropped too.
				while ((c = in.read(buf)) == EVTSAVESIZE) {
					if (isValidEvent(buf)) {
						out.write(buf);
					}
				}
			} catch (IOException ex) {

				ex.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (Exception ex2) {

				}
				try {
					out.close();
				} catch (Exception ex2) {

				}
				// Replaces any earlier _old copy, then puts the checked copy in place under the
				// log name.
				if (out != null) {
					if(new File(logFile+"_old").exists()) {
						new File(logFile+"_old").delete();
					}
					new File(logFile).renameTo(new File(logFile+"_old"));
					new File(logFile+"_chk").renameTo(new File(logFile));
				}
				
			}
		}
	}

	private boolean isValidEvent(byte[] buf) {
		// The stored value is the CRC32 of bytes 0 to 155, as written by setCRC.
		long rr=Tool.getLong(buf, CHECKOFFSET, 4);
		boolean rc=true;
		crc.reset();
		crc.update(buf,0, CHECKOFFSET);
		long chk=crc.getValue();
		if(chk!=rr){
			rc=false;
		}
		return rc;
	}

	public void run() {
		long old_initTime = -1;
		int evtSource = 63;
		boolean needWrite = false;
		boolean updatetime = true;
		int[] rsp = new int[1];
		int ctlrIndex = server.getControllerIndexBySn(serialNum);
		// Request: protocol version at 0 and 1, command 129 at 2, source 63 at 4, and the wanted
		// control index at 8, refilled each pass.
		byte[] in = new byte[12];
		in[0] = (byte) majpro; // protocol major ver
		in[1] = (byte) minpro; // protocol minor ver
		Tool.setValue(in, 129, 2, 2); // event get command
		in[4] = (byte) evtSource; // source
		in[5] = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// chkTime is 0 at start and after each new event, so polls run back to back until
				// the controller has nothing new.
				Thread.sleep(chkTime * 1000);

				if (support_data_update_notify) {
					server.pullNotifyUpdate(serialNum, updatelist);

					Iterator i = updatelist.iterator();
					while (i.hasNext()) {
						server.notifyDataUpdate((byte[])i.next(), serialNum);
					}
					if (updatelist.size() > 0) {
						chkTime = 0;
						updatelist.clear();
					}
				}
				Tool.setValue(in, controlIndex, 8, 4);
				log.debug(serialNum + ":" + "pulling event");
				byte[] out = server.NdPassThrough(in, 0x100, serialNum, rsp, 0);
				if (out == null) {

					// Codes -30 and -28 in rsp wait two seconds and retry; any other failure ends
					// the thread.
					if ((rsp[0] == -30) || (rsp[0] == -28)) {
						Thread.sleep(2000);
					}else {
						log.debug(serialNum + ":" + "pulling event failed:"
								+ serialNum);
						log.debug("EvtMgr:" + serialNum + " stop");
						Thread.currentThread().interrupt();
						return;
					}
					
					continue;
				}
				// A nonzero status at bytes 4 and 5 is retried after the current wait, with
				// controlIndex unchanged.
				if (Tool.getInt(out, 4, 2) != 0) {
					log.debug(serialNum + ":" + "retry-pulling event failed:"
							+ serialNum);
					continue;
				}
				// After a quiet poll the time base is refreshed. If initTime differs from the
				// value seen before, the request starts again from control index 0.
				if (updatetime) {
					server.reInitTime(this, serialNum);
					updatetime = false;
					if ((old_initTime != -1) && (old_initTime != initTime)) {
						controlIndex = 0;
						old_initTime = initTime;
						continue;
					}
					old_initTime = initTime;
				}
				long back = controlIndex;
				controlIndex = Tool.getLong(out, 12, 4);
				// A returned index of 0, or one below the requested index, means nothing new. The
				// old index is kept, polling slows to pullPeriod, the controller is marked active
				// (notifying the server the first time), pending events are written, and time is
				// rechecked next pass.
				if ((controlIndex < back) || (controlIndex == 0)) {
					controlIndex = back;
					chkTime = pullPeriod;

					if (!Agent.active[ctlrIndex]) {
						server.notifyAgentInit(serialNum, true);
					}
					Agent.active[ctlrIndex] = true;
					if (needWrite) {
						writeEventsAndNotify();
					}
					needWrite = false;
					updatetime = true;
					continue;
				}

				Event evt = new Event();
				evt.setProtocol(out[0], out[1]);
				evt.setSource(out[8]);
				evt.setSeverity(out[9]);
				evt.setControlIndex(controlIndex);
				controlIndex++;
				// Ticks at response bytes 24 to 31 are dated against initTime in the controller's
				// zone.
				evt.setTime(Tool.getLong(out, 24, 8), initTime, timeZone,
						period);
				byte[] buf = new byte[EVTLEN];
				System.arraycopy(out,32,buf,0,EVTLEN);
				// Move a string that overflows the event buffer so it ends at the buffer end
				if(out[32] == (byte)127) {
					// When data byte 0 is 127, the string's length is at data offset 8 and its
					// offset at 10. E.g. offset 110 and length 30 reach 140, 12 past 128. The
					// string is copied to data offset 98, the offset field becomes 98, and the
					// value at data offset 4 drops by 12.
					if(Tool.getInt(out, 40, 2) + Tool.getInt(out, 42, 2) > EVTLEN) {
						int stroff = Tool.getInt(out, 42, 2);
						int strlen = Tool.getInt(out, 40, 2);
						// The copy reads beyond the 128 data bytes of the response, so it runs
						// only when the response is long enough.
						if (stroff >= 0 && strlen >= 0 && strlen <= EVTLEN
								&& 32 + stroff + strlen <= out.length) {
							int strnewoff = stroff - (stroff + strlen - EVTLEN);
							System.arraycopy(out,32 + stroff,buf,strnewoff,strlen);
							Tool.setValue(buf, strnewoff, 10,2);
							Tool.setValue(buf, Tool.getInt(out, 36, 2) - (stroff - strnewoff), 4,2);
						}
					}
				}
				if(slot_based_assign) {
					// Bit 6 of data byte 3 is set. Bit 7 becomes (bit 7 + primary_in_slot) mod 2,
					// which writeEventsAndNotify reads as the secondary flag.
					buf[3] |= 0x40;
					int slot = (((buf[3] >> 7) & 1) + primary_in_slot) % 2;
					buf[3] = (byte)((buf[3] & 0x7f) | (slot << 7));
				}
				evt.setEventData(buf);
				// Only accepted events make the next quiet poll write to the file.
				if (addNewEvent(evt))
					needWrite = true;

			}
		} catch (InterruptedException e) {
			log.debug(serialNum + ":"
					+ "EvtMgr Stop by Interrupt, size:" + evtList.size());
		} catch (IOException ex) {
			log.debug(serialNum + ":" + "EvtMgr Stop by IO Error, size:"
					+ evtList.size(), ex);
		} catch (Exception ex) {

			log.debug(serialNum + ":" + "EvtMgr Stop by Exception, size:"
					+ evtList.size(), ex);
		}
	}

	public void setClockTickPeriod(float period) {
		this.period = period;
	}

	public void setTimeInfor(long init, int zone) {
		this.initTime = init;
		this.timeZone = zone;
	}

	private boolean addNewEvent(Event evt) {
		// With a non-empty log, an event no later than lastEvt is dropped if it is at least 3 s
		// earlier or its control index is not above lastEvt's. E.g. with lastEvt at 10:00:05 and
		// index 7, an event at 10:00:04 with index 8 is kept, one at 10:00:01 is dropped, and any
		// later one is kept.
		if ((countInLog != 0)
				&& (lastEvt.getTimeInSeconds() >= evt.getTimeInSeconds())
				&& ((Math.abs(lastEvt.getTimeInSeconds()
						- evt.getTimeInSeconds()) >= 3) || (lastEvt.controlIndex >= evt.controlIndex))) {
			
			return false;
		}
		evt.index = agentIndex;
		agentIndex++;
		evtList.add(evt);
		lastEvt = evt;
		log.debug(evt);
		log.debug(serialNum + ":" + "add new event,size:" + evtList.size()
				+ ",index:" + evt.index);
		// Poll again at once, since more events may be waiting.
		chkTime = 0;
		needNotify = true;
		return true;
	}

	private void setCRC(byte[] buf) {
		crc.reset();
		crc.update(buf, 0, CHECKOFFSET);
		Tool.setValue(buf, crc.getValue(), CHECKOFFSET, 4);
	}

	private synchronized void writeEventsAndNotify() {
		try {
			byte[] evtHeader = ("(SN:"+Integer.toHexString(serialNum).toUpperCase()+") ").getBytes();
			// The syslog key is the configured property bytes plus a closing zero byte.
			byte[] logKey=AgentProperty.getValue(AgentProperty.AGENT_EVTREG_KEY).getBytes();
			byte[] evtKey=new byte[logKey.length+1];
			evtKey[evtKey.length-1]=0x00;
			System.arraycopy(logKey, 0, evtKey, 0, logKey.length);
			RandomAccessFile out = new RandomAccessFile(logFile, "rw");
			out.seek(EVTSAVESIZE * countInLog);
			int myMsgType;
			while (savedPos < evtList.size()) {
				byte[] data = ((Event) evtList.get(savedPos)).toSaveBytes();
				setCRC(data);
				out.write(data);
				if (Agent.syslog != null) {
					// Severity minus 1, with 1 and 2 swapped: severity 2 gives type 2 and severity
					// 3 gives type 1.
					myMsgType = ((Event) evtList.get(savedPos)).getSeverity()-1;
					if(myMsgType == 1){
						myMsgType = 2;
					}else if(myMsgType == 2){
						myMsgType = 1;
					}
					// Single bytes at event data offsets 8 and 10 give the message length and
					// start; out-of-range values send an empty body.
					int DSL = data[32];
					int DSO = data[34];
					if (DSL < 0 || DSO < 0 || 24 + DSO + DSL > data.length) {
						DSL = 0;
						DSO = 0;
					}
					// The message is the serial header, the body, " (Primary)" or " (Secondary)",
					// and a zero byte; the secondary form gets one extra zero byte.
					int evtLength = evtHeader.length + DSL +1;
					byte[] rear = null;
					if((data[27] & 0x80) > 0){
						rear = " (Secondary)".getBytes();
						evtLength++;
					}
					else
					{
						rear = " (Primary)".getBytes();
					}
					evtLength += rear.length;
					byte[] evt = new byte[evtLength];
					evt[evtLength-1] = 0x00;
					System.arraycopy(evtHeader, 0, evt, 0, evtHeader.length);
					System.arraycopy(data, 24+DSO, evt, evtHeader.length, DSL);
					System.arraycopy(rear, 0, evt, evtHeader.length+DSL, rear.length);
					Agent.syslog.Writelog(evtKey, (short)myMsgType, 1, (short)0, (short)0, evt);
					evt = null;
					evtLength = 0;
					
				}
				countInLog++;
				savedPos++;
			}
			evtHeader = null;
			evtKey = null;
			out.close();
			// Every cached event is on disk by now, so past CACHESIZE the cache restarts empty and
			// later reads of those events come from the file.
			if (evtList.size() > CACHESIZE) {
				log.debug(serialNum + ":" + "cache over size, clean it");
				evtList.clear();
				savedPos = 0;

			}
			log.debug(serialNum+": write events");
			if (needNotify) {
				server.notifyNewEvent(agentIndex, serialNum);
				needNotify = false;
			}

		} catch (Exception ex) {

			log.debug("", ex);
		}
		
	}
	
	synchronized public byte[] passEvents(long sIndex, int count, Index ix,
			int reqProMaj, int reqProMin) {
		
		ArrayList evts = new ArrayList();
		// A start of 0, or below the first logged index, starts at the first logged event; a start
		// at or past agentIndex returns nothing. ix reports the start actually used.
		if (agentIndex == 0)
			count = 0;
		 else if((sIndex == 0) || (sIndex < agentLogIndex)){
			 sIndex = agentLogIndex;
		}else if (sIndex + 1 > agentIndex)
			count = 0;
		ix.index = sIndex;
		int agentEvtLen = AGENTEVTLEN;
		if(reqProMin < 3){
			agentEvtLen = 60;
		}
		// Caps a reply near 4044 bytes: 26 records of 152 bytes or 67 of 60.
		final int GETEVENTLIMITCOUNT = 4044 / agentEvtLen;
		count = count>GETEVENTLIMITCOUNT?GETEVENTLIMITCOUNT:count;
		if (count > 0) {
			// Requests older than the cache, or made while it is empty, are read from the file;
			// others come from evtList.
			if (evtList.size() == 0 || sIndex < ((Event) (evtList.get(0))).index) {
				try {
					RandomAccessFile log = new RandomAccessFile(logFile, "r");
					long posInLog = 0;
					if (sIndex == agentLogIndex) {
						posInLog = 0;
					} else {
						posInLog = searchEventLogByIndex(sIndex, log);
					}
					log.seek(posInLog * EVTSAVESIZE);
					// Indices run consecutively from agentLogIndex, so sIndex + i below
					// agentLogIndex + countInLog keeps reads inside the file.
					for (int i = 0; ((i + sIndex < countInLog + agentLogIndex) & (count > 0)); count--, i++) {
						byte[] buffer = new byte[EVTSAVESIZE];
						int c;
						if ((c = log.read(buffer)) != EVTSAVESIZE) {
							throw new EOFException("Only Read:" + c + " bytes");
						}
						Event evt = new Event(buffer);
						evts.add(evt);
					}
					
					log.close();
				} catch (Exception ex) {
					log.debug("", ex);
					return null;
				}
			}else if(sIndex >= ((Event) (evtList.get(0))).index){
				int startPos = 0;
				// A start index not found in the cache yields an empty reply.
				if((startPos = searchElementPosByIndex(sIndex)) != -1 ){
					ix.index = sIndex;
					for(int i=0;i<count;i++){
						if(i+startPos<evtList.size()){
							evts.add(evtList.get(i+startPos));
						}else{
							break;
						}
					}
				}
			}
			
		}
		byte[] rc = new byte[evts.size() * agentEvtLen];
		for (int j = 0; j < evts.size(); j++) {
			System.arraycopy(((Event) evts.get(j)).toBytes(agentEvtLen), 0, rc,
					agentEvtLen * j, agentEvtLen);
		}
		return rc;
	}
	/**
	 * sIndex 0 deletes the log and resets numbering. Otherwise the records from sIndex onward are
	 * copied to a temporary file that replaces the log, and sIndex becomes the first logged index.
	 * Either way the cache is emptied.
	 */
	synchronized public void clearLog(long sIndex) {
		long controlIndex = 0;
		if (sIndex == 0) {
			this.countInLog = 0;
			this.agentIndex = 0;
			new File(logFile).delete();
		} else {
			RandomAccessFile log = null;
			BufferedOutputStream temp = null;
			try {
				log = new RandomAccessFile(logFile, "r");
				temp = new BufferedOutputStream(new FileOutputStream(logFile + "tmp"));
				long posInLog = searchEventLogByIndex(sIndex, log);
				for (long i = posInLog -1 ; i < countInLog; i++) {
					log.seek(EVTSAVESIZE * i);
					byte[] buffer = new byte[EVTSAVESIZE];
					int c;
					if ((c = log.read(buffer)) != EVTSAVESIZE) {
						throw new EOFException();
					}
					// The record just before sIndex is read only for its control index.
					if (i == posInLog -1) {
						Event evt = new Event(buffer);
						controlIndex = evt.controlIndex;
					} else {
						temp.write(buffer);
					}
				}

				log.close();
				temp.close();
				new File(logFile).delete();
				new File(logFile + "tmp").renameTo(new File(logFile));
				this.countInLog = this.countInLog - posInLog;
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					log.close();
					temp.close();
				} catch (Exception ex2) {
				}
				new File(logFile+"tmp").delete();
			}
		}

		this.evtList.clear();
		this.savedPos = 0;
		this.agentLogIndex = sIndex;
	}

	public String toString() {
		return "Controller(" + "ID:" + this.serialNum + ")";
	}
	
	private int searchElementPosByIndex(long s){
		// Linear scan that returns -1 when no cached event has index s.
		int rc = -1;
		for(int i=0;i<evtList.size();i++){
			Event eve = (Event)evtList.get(i);
			if(eve.index == s){
				return i;
			}
		}
		return rc;
	}
	private long searchEventLogByIndex(long sIndex, RandomAccessFile log) {
		long low = 0;
		long high = this.countInLog;
		// Binary search over record positions by stored index, which relies on indices rising
		// through the file; a miss or read failure returns -1.
		while (low <= high) {
			long mid = (low + high) / 2;
			byte[] buffer = new byte[EVTSAVESIZE];
			try {
				log.seek(mid * EVTSAVESIZE);
				int c;
				if ((c = log.read(buffer)) != EVTSAVESIZE) {
					throw new EOFException();
				}
				Event evt = new Event(buffer);
				long diff = sIndex - evt.index;
				if (diff < 0) {
					high = mid - 1;
				} else if (diff > 0) {
					low = mid + 1;
				} else {
					return mid;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
		}

		return -1;
	}
}
