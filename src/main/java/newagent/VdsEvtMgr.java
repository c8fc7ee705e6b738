package newagent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The events of VDS notifications, kept in memory. The VDS library calls VdsRaid.onNotify, which
 * hands its notifications here; indices are consecutive as in EvtMgr.
 */
public class VdsEvtMgr {
	static Logger log = Logger.getLogger("agent_log");
	ControllerMgr server;
	long agentIndex = 0;
	long agentSIndex = 0;
	long agentLogIndex = 0;
	ArrayList evtList = new ArrayList();

	public VdsEvtMgr(ControllerMgr server) {
		this.server = server;
	}

	/** Each notification (a byte[]) becomes an event with its first 128 bytes as data. */
	public void notifyProcess(ArrayList notifications) {
		synchronized (this) {
			for (int i = 0; i < notifications.size(); i++) {
				byte[] n = (byte[]) notifications.get(i);
				byte[] data = new byte[EvtMgr.EVTLEN];
				System.arraycopy(n, 0, data, 0, Math.min(n.length, data.length));
				Event evt = new Event();
				evt.setEventData(data);
				evt.setTime(0, System.currentTimeMillis() / 1000, 0, 1);
				evt.setIndex(agentIndex++);
				evtList.add(evt);
				log.debug("VDS event " + evt);
			}
		}
		server.notifyNewEvent(agentIndex);
	}

	/** Up to count 152-byte events from sIndex, as EvtMgr.passEvents. */
	synchronized public byte[] passEvents(long sIndex, int count, Index ix) {
		if (agentIndex == 0)
			count = 0;
		else if (sIndex == 0 || sIndex < agentLogIndex)
			sIndex = agentLogIndex;
		else if (sIndex + 1 > agentIndex)
			count = 0;
		ix.index = sIndex;
		count = Math.max(0, Math.min(count, 4044 / EvtMgr.AGENTEVTLEN));
		int first = (int) (sIndex - agentLogIndex);
		int n = Math.max(0, Math.min(count, evtList.size() - first));
		byte[] rc = new byte[n * EvtMgr.AGENTEVTLEN];
		for (int j = 0; j < n; j++)
			System.arraycopy(((Event) evtList.get(first + j)).toBytes(EvtMgr.AGENTEVTLEN), 0, rc,
					j * EvtMgr.AGENTEVTLEN, EvtMgr.AGENTEVTLEN);
		return rc;
	}
}
