/*
 * Runs a daemon thread that reopens controller handles and rebuilds event managers in the static
 * Agent arrays it shares with other code. The thread waits until start() notifies it. Each pass
 * then scans the bus, reconnects any slot whose handle or event manager is unusable, and checks
 * whether every controller has a handle. While any handle is missing, it sleeps pollTime and
 * repeats without waiting. It also calls closeClientsOnSn on a failing controller at most once
 * every try_before_close milliseconds. interrupt() ends the loop.
 */
package newagent;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 **  Scan Controller Thread
 */
public class ScanControllerThread implements Runnable {
    /**
     * Created and started in the constructor; as a daemon it does not keep the JVM running.
     */
    Thread scan = null;

    Agent agent = null;

    /**
     * Milliseconds to sleep between passes while some controller still lacks a handle.
     */
    static int pollTime = 2500;

    /**
     * Milliseconds, 90 seconds, between closeClientsOnSn calls for a controller that keeps
     * failing.
     */
    static int try_before_close = 90000;

    /** the agent log. */
    static Logger log = Logger.getLogger("agent_log");

    public ScanControllerThread(Agent agent) {
        this.agent = agent;
        scan = new Thread(this);
        scan.setDaemon(true);
        scan.start();
    }

    /**
     * Interrupting during wait or sleep throws InterruptedException, which run catches to end the
     * loop.
     */
    public void interrupt() {
        if (scan != null)
            scan.interrupt();
    }

    public void start() {
        synchronized (this) {
            notifyAll();
        }
    }

    public void run() {
        // Starts true so the first pass blocks until start() is called.
        boolean finish = true;
        try {
            for (;;) {
                if (finish) {
                    synchronized (this) {
                        wait();
                        log.debug("ScanControllerThread->start");
                    }
                }

                log.debug("ScanControllerThread->scanScsiBusIN");
                agent.conMgr.scanScsiBus();
                log.debug("ScanControllerThread->scanScsiBusOUT");

                for (int i = 0; i < Agent.controller.length; i++) {
                    // Reconnects on any of three triggers: a negative handle, a nonzero serial
                    // with no event manager, or an event manager that is dead or interrupted. This
                    // loop covers the whole controller array.
                    if (Agent.handler[i] < 0
                            || (Agent.controller[i] != 0 && Agent.evtMgr[i] == null)
                            || (Agent.evtMgr[i] != null && (!Agent.evtMgr[i].isAlive() || Agent.evtMgr[i]
                                    .isInterrupted()))) {
                        int serialNum = Agent.controller[i];
                        log.debug("try to re-connect controller i:" + i + " sn:"
                            + serialNum);
                        // Only a negative handle is reopened; a live handle with a dead manager is
                        // kept.
                        if (Agent.handler[i] < 0) {
                            Agent.handler[i] = Agent.nrc.NrcOpenComm(1,
                                serialNum, 0);
                        }
                        log.debug("try to re-connect controller open sn:"
                            + serialNum + " ,open:" + Agent.handler[i]);

                        // A handle of exactly 0 is neither reopened above nor treated as connected
                        // here.
                        if (Agent.handler[i] > 0) {
                            // Reconnected
                            log
                                .debug("ScanControllerThread->reconnect controller successed "
                                    + serialNum);
                            // The old manager is interrupted before its slot is replaced.
                            if (Agent.evtMgr[i] != null
                                    && (!Agent.evtMgr[i].isInterrupted())) {
                                Agent.evtMgr[i].interrupt();
                            }

                            Agent.evtMgr[i] = new EvtMgr(
                                agent.conMgr,
                                Integer
                                    .parseInt(AgentProperty
                                        .getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
                                0, 2, Agent.controller[i]);

                            try {
                                log
                                    .debug("try to init new event manager "
                                        + serialNum);
								agent.conMgr.initEvtMgr(Agent.evtMgr[i],
										Agent.controller[i], Agent.handler[i]);
                                log
                                    .debug("init new event manager successed "
                                        + serialNum);
                                // Setting fail_time to 0 means that if this controller fails
                                // later, the check below sees more than 90 seconds elapsed and
                                // closes its clients on the first failed pass.
                                Agent.fail_time[i] = 0;
                                agent.conMgr.notifyAgentInit(
                                		Agent.controller[i], true);
                            } catch (IOException e) {
                                // reinit fail.
                                log
                                    .debug(
                                        "ScanControllerThread->init new event manager failed "
                                            + serialNum, e);
                                // Closing the handle and setting it to -1 makes the next pass
                                // retry this slot.
                                Agent.nrc.NrcCloseComm(Agent.handler[i]);
                                Agent.evtMgr[i] = null;
                                Agent.handler[i] = -1;
                            }
                        }
                    }
                }

                // 判斷是否全部open
                finish = true;

                // Only the first numOfController slots decide whether the scan is finished.
                for (int i = 0; i < Agent.numOfController; i++) {
                    if (Agent.handler[i] < 0) {
                        finish = false;
                        // For example, with fail_time 0 the clients are closed at once and the
                        // time is stamped, so the next close waits another 90 seconds of failure.
                        if (System.currentTimeMillis() - Agent.fail_time[i] > try_before_close) {
							log.debug("ScanControllerThread->closeClientsOnSn");
							agent.conMgr.closeClientsOnSn(Agent.controller[i]);
							Agent.fail_time[i] = System.currentTimeMillis();
                        }
                    }
                }

                // When not finished, the loop sleeps and rescans without waiting; when finished,
                // the next pass blocks in wait until start() is called again.
                if (finish == false) {
                    Thread.sleep(pollTime);

                } else {
                    log.debug("ScanControllerThread->finish");
                }
            }
        } catch (InterruptedException ex) {
        }
    }
}
