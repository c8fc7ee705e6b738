package newagent;

import QuadeFen.NRC;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ScanThread implements Runnable {
	
	/** the logger*/
	static Logger log = Logger.getLogger("agent_log");
	// 1.open NRC
	// and get Information

	// 2.compare with old NRC's information
	// if old NRC's controller not found
	// do init event mgr

	Thread scan;

	int period = 5000;

	NRC nrc;

	int localnumOfController;

	int localhandler[] = new int[Agent.MAXCOUNTOFCONTROLLER];

	int localcontroller[] = new int[Agent.MAXCOUNTOFCONTROLLER];

	Agent agent;

	/**
	 * This thread is not a daemon. It sits in wait until start() is called.
	 */
	public ScanThread(Agent agent) {
		this.agent = agent;
		scan = new Thread(this);
		scan.start();
		nrc = Agent.nrc;
	}

	/**
	 * notifyAll releases a waiting run, and the interrupt then ends the loop.
	 */
	public void stop() {
		synchronized (this) {
			notifyAll();
		}
		scan.interrupt();
	}

	public void start() {
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Each start() allows up to 20 retries spaced by period (5 s), about 100 s, before the thread
	 * waits again.
	 */
	static int MAX_SCAN_TRY = 20;

	public void run() {
		boolean finish = true;

		// scan 20 times
		int trycount = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (finish || trycount == 0) {
					trycount = MAX_SCAN_TRY;
					synchronized (this) {
						wait();
					}
				}
				// 1.get new Controller List
				// check handler status

				synchronized (Agent.nrc) {
					// Every open handle is closed and the old NRC terminated before the bus is
					// rescanned and a new NRC is built from the fresh list.
					closeAllHandler(Agent.nrc);
					Agent.nrc.cls = false;
					Agent.nrc.NrcTerminate();
					log.debug("scan bus start");
					agent.conMgr.scanScsiBus();
					log.debug("scan bus finish");

					nrc = new NRC();

					nrc.NrcInitialize();

					// At most the 30 slots of localcontroller are filled.
					localnumOfController = nrc.NrcGetInfo(localcontroller,
							localcontroller.length);

					openAllHandler(nrc);

					// The new NRC is published before remap, so initEvtMgr closes failed handles
					// on the instance that opened them.
					Agent.nrc = nrc;

					// compare.
					compare();

					// 2.check controllers
					remap();

					// 3.check if all controller ready?
					finish = true;
				}
				for (int i = 0; i < Agent.numOfController; i++) {

					if (Agent.handler[i] < 0) {
						finish = false;
						break;
					}
				}

				if (finish == false) {
					Thread.currentThread().sleep(period);
					trycount--;
				}
			}
		} catch (InterruptedException e) {
		}

		log.debug("Scan Thread stop");

	}

	public void closeAllHandler(NRC nrc) {
		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.handler[i] >= 0) {
				log.debug(Agent.handler[i] + ":close handler:"
						+ nrc.NrcCloseComm(Agent.handler[i]));
			}
		}
	}

	public void openAllHandler(NRC nrc) {
		for (int i = 0; i < localnumOfController; i++) {
			localhandler[i] = nrc.NrcOpenComm(1, localcontroller[i], 0);
		}
	}

	/**
	 * Old and new controller Controller's handler Controller's evtMgr
	 */
	public void remap() {
		// Unknown serial numbers are appended at numOfController. Known ones with no handle get
		// the new handle and a new event manager; the others keep theirs and take the new handle.
		for (int i = 0; i < localnumOfController; i++) {
			int sn = localcontroller[i];

			int index = agent.conMgr.getControllerIndexBySn(sn);
			if (index == -1) {
				int newIndex = Agent.numOfController++;
				Agent.handler[newIndex] = localhandler[i];
				Agent.controller[newIndex] = localcontroller[i];
				Agent.evtMgr[newIndex] = new EvtMgr(
						agent.conMgr,
						Integer
								.parseInt(AgentProperty
										.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
						0, 2, Agent.controller[newIndex]);

				// init event manager
				initEvtMgr(newIndex);
			} else if (Agent.handler[index] == -1) {
				// reinit handler 先取代handler
				Agent.handler[index] = localhandler[i];

				// reinit event manager

				if (Agent.evtMgr[index] != null)
					Agent.evtMgr[index].interrupt();

				Agent.evtMgr[index] = new EvtMgr(
						agent.conMgr,
						Integer
								.parseInt(AgentProperty
										.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
						0, 2, Agent.controller[index]);
				// init event manager
				initEvtMgr(index);
			} else {
				// controller exist and avalible; its old handle was closed by closeAllHandler
				Agent.handler[index] = localhandler[i];
			}
		}
	}

	/**
	 * On failure the handle is closed and the slot is set back to -1 so that a later scan retries
	 * it.
	 */
	public void initEvtMgr(int index) {
		try {
			log.debug("EvtMgr reinit:" + Agent.controller[index]);

			agent.conMgr.initEvtMgr(Agent.evtMgr[index],
					Agent.controller[index], Agent.handler[index]);
		} catch (IOException e) {
			Agent.nrc.NrcCloseComm(Agent.handler[index]);
			Agent.evtMgr[index] = null;
			Agent.handler[index] = -1;
			log.debug("EvtMgr init failed", e);
		}
	}

	public void compare() {
		log
				.debug("---------------------------------------------------------------------");

		log.debug("Old Controller:" + printArray(Agent.controller, Agent.numOfController));
		log.debug("Old Controller handler:" + printArray(Agent.handler, Agent.numOfController));

		log.debug("Scan Controller:" + printArray(localcontroller, localnumOfController));
		log.debug("Scan Controller handler:" + printArray(localhandler, localnumOfController));

		log.debug("---------------------------------------------------------------------");

	}

	/**
	 * Every element is followed by ", ", so {3, 7} prints as "[3, 7, ]".
	 */
	public String printArray(int array[], int len) {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (int i = 0; i < len; i++) {
			buf.append(array[i] + ", ");
		}
		buf.append("]");

		return buf.toString();

	}

}
