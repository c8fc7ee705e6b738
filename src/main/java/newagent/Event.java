/*
 * Holds one controller event and converts it between the 160-byte log record, the shorter records
 * handed to callers, and calendar fields. The byte-array constructor and toSaveBytes share one
 * layout: flag bytes at 0 to 3, control index at 4, source at 12, year at 16, month to second at
 * 18 to 22, 128 data bytes at 24 and the agent index at 152. setTime fills the date fields, which
 * getTimeInSeconds turns back into seconds for ordering.
 */
package newagent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tool.Tool;

public class Event {

	/**
	 * Starts at 1, and no method here changes it.
	 */
	byte state = 0x01;
	byte severity;
	byte proMaj;
	byte proMin;
	short source;
	short year;
	byte month;
	byte day;
	byte hour;
	byte minute;
	byte second;
	byte[] eventData = new byte[EvtMgr.EVTLEN];
	long controlIndex;
	long index;
	/**
	 * Seconds computed by setTime; it is not part of either byte layout.
	 */
	long time;

	public Event() {
	}
	
	/**
	 * ss must hold at least 156 bytes, since the index is read at 152.
	 */
	public Event(byte[] ss) {
		state = ss[0];
		severity=ss[1];
		proMaj=ss[2];
		proMin=ss[3];
		controlIndex=Tool.getLong(ss, 4, 4);
		source=(short)Tool.getInt(ss, 12, 2);
		year=(short)Tool.getInt(ss, 16, 2);
		month=ss[18];
		day=ss[19];
		hour=ss[20];
		minute=ss[21];
		second=ss[22];
		index=Tool.getLong(ss, 152, 4); 
		System.arraycopy(ss, 24, eventData, 0, eventData.length);
	}
	public void setIndex(long i) {
		index = i;
	}
	public void setEventData(byte[] data) {
		eventData = data;
	}
	public byte[] toSaveBytes() {
		byte[] rc = new byte[EvtMgr.EVTSAVESIZE];
		rc[0] = state;
		rc[1] = severity;
		rc[2] = proMaj;
		rc[3] = proMin;
		Tool.setValue(rc, controlIndex, 4, 4);
		Tool.setValue(rc, source, 12, 2);
		Tool.setValue(rc, year, 16, 2);
		rc[18] = month;
		rc[19] = day;
		rc[20] = hour;
		rc[21] = minute;
		rc[22] = second;
		System.arraycopy(eventData, 0, rc, 24, EvtMgr.EVTLEN);
		Tool.setValue(rc, index, 152, 4);
		return rc;
	}

	/**
	 * A size of AGENTEVTLEN gives all 128 data bytes at offset 24; any other size gives a 60-byte
	 * record with only 32 data bytes. Neither form carries the agent index.
	 */
	public byte[] toBytes(int size) {
		byte[] rc;
		if(size==EvtMgr.AGENTEVTLEN){
			rc = new byte[EvtMgr.AGENTEVTLEN];
			System.arraycopy(eventData, 0, rc, 24, EvtMgr.EVTLEN);
		}else{
			rc = new byte[60];
			// When the first data byte is 127, the two-byte value at data offset 6 picks where the
			// 32 copied bytes start, if they fit inside the data; otherwise the first 32 bytes are
			// copied.
			int strOff = eventData[0] == (byte) 127 ? Tool.getInt(eventData, 6, 2) : 0;
			if (eventData[0] == (byte) 127 && strOff >= 0
					&& strOff + 32 <= eventData.length) {
				System.arraycopy(eventData, strOff,
					rc, 24, 32);
			} else {
				System.arraycopy(eventData,0,rc,24,32);
			}
		}
		rc[0]=state;
		rc[1]=severity;
		rc[2]=proMaj;
		rc[3]=proMin;
		Tool.setValue(rc, controlIndex, 4, 4);
		Tool.setValue(rc, source, 12, 2);
		Tool.setValue(rc, year, 16, 2);
		rc[18]=month;
		rc[19]=day;
		rc[20]=hour;
		rc[21]=minute;
		rc[22]=second;
	
		return rc;
	}
	/**
	 * Returns 0, after printing the stack trace, when the fields cannot be parsed.
	 */
	public long getTimeInSeconds() {
		long rc = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			rc = sdf.parse(
					year + "/" + month + "/" + day + " " + hour + ":" + minute
							+ ":" + second).getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

	public int getSeverity() {
		return severity;
	}

	public void setControlIndex(long index) {
		this.controlIndex = index;
	}

	public void setSeverity(byte s) {
		this.severity = s;
	}

	public void setSource(short s) {
		this.source = s;
	}

	public void setProtocol(byte maj,byte min){
		proMaj=maj;
		proMin=min;
	}
	public void setTime(long evtTimeClicks, long conInitTime, int zone,
			float period) {
		// Ticks times seconds per tick plus conInitTime gives seconds since the epoch, as the Date
		// below multiplies it by 1000.
		time = ((long) ((evtTimeClicks * period))) + conInitTime;
		// zone counts quarter hours: 32 becomes 480 minutes and "GMT+8:00", and -14 becomes -210
		// minutes and "GMT-3:30".
		zone = zone * 15;
		char sign = zone >= 0 ? '+' : '-';
		Calendar cal = Calendar.getInstance();
		zone = Math.abs(zone);
		int mm = zone % 60;
		int hh = zone / 60;
		String mms = mm >= 10 ? Integer.toString(mm) : "0"
				+ Integer.toString(mm);
		TimeZone tz = TimeZone.getTimeZone("GMT" + sign + hh + ":" + mms);
		cal.setTimeZone(tz);
		cal.setTime(new Date(time * 1000));
		year = (short) cal.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		month = (byte) (cal.get(Calendar.MONTH) + 1);
		day = (byte) (cal.get(Calendar.DAY_OF_MONTH));
		hour = (byte) (cal.get(Calendar.HOUR_OF_DAY));
		minute = (byte) (cal.get(Calendar.MINUTE));
		second = (byte) (cal.get(Calendar.SECOND));
	}

	public String toString() {
		return index + ":" + year + "/" + month + "/" + day + "/" + hour + "/"
				+ minute + "/" + second + ":" + "(S:" + severity + ")";
	}

}
