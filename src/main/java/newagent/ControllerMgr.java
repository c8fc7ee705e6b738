/*
 * Connects the agent to its storage controllers and to its network clients. The constructor opens
 * each configured controller through Agent.nrc, builds and primes one EvtMgr per controller with a
 * series of pass-through queries, then starts the multicast and UDP discovery listeners and a
 * CheckService. run() accepts plain or TLS clients, chosen by the thread name, and hands each to a
 * ClientHandler in the shared clientThreads group. Clients register per serial number, and the
 * notify methods push MessageMgr messages to them. Pass-through commands go through NdPassThrough,
 * and most public methods synchronize on this instance, so controller I/O and registration changes
 * never interleave.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import newagent.autodiscovery.AutoListener;

import org.apache.log4j.Logger;

import tool.Tool;

public class ControllerMgr implements Runnable {
	static Logger log = Logger.getLogger("agent_log");
	/**
	 * Relative directory that readFile and writeFile resolve names against; any path whose
	 * canonical form falls outside it is rejected by isInsideDatPath.
	 */
	String DATPATH = "dat";
	static String keystore = "ift.ks";
	static char[] keystorepass = "KEYSTORE_PASSWORD".toCharArray();

	public ServerSocket sso = null;
	public ServerSocket sslsso = null;

	boolean[] isLock;
	Agent agent;
	ThreadGroup clientThreads = new ThreadGroup("Clients");
	/**
	 * Maps an Integer controller serial number to a Vector of ClientHandler. registerEvents
	 * creates entries lazily, and the notify methods drop dead handlers from the Vector while
	 * iterating.
	 */
	Map registeredController = new HashMap();
	/**
	 * Holds the clients whose clientID is Code.VDS; they are notified by notifyNewEvent(long)
	 * regardless of serial number.
	 */
	ArrayList registeredVds = new ArrayList();
	public AutoListener autoListener;
	public AutoListener udpListener;
	CheckService chkService;

	Map Locker = Collections.synchronizedMap(new HashMap());

	public RSA rsa = new RSA();

	/**
	 * The order matters: init opens controllers and starts their event managers before the
	 * discovery listeners advertise the agent, and the health check starts last.
	 */
	public ControllerMgr(Agent agent) {
		this.agent = agent;

		init(Agent.numOfController);

		initAutoDiscovery();

		chkService = new CheckService(agent);
		chkService.start();
	}

	/* Data update notify */
	static int DATA_UPDATE_NOTIFY_LEN = 128;

	/**
	 * Fixed request reused on every pullNotifyUpdate call, together with pullNotifyRsp, which
	 * receives the status; the synchronized method keeps two calls from sharing them at once.
	 */
	byte[] pullNotifyByts = new byte[] { 0, 0, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0 };
	int[] pullNotifyRsp = new int[1];

	/**
	 * Returns true whenever the reply status at offset 4 is zero, even with no records. The byte
	 * length at offset 8 divided by 128 gives the record count, and the records start at offset
	 * 12. For example, a length of 384 yields 3 records copied from offsets 12, 140 and 268. With
	 * a null list only the status is checked. A length whose records run past the 800-byte reply
	 * throws, is logged, and yields false, leaving any records already added in the list.
	 */
	public synchronized boolean pullNotifyUpdate(int serialNum, ArrayList dataList) {
		boolean rc = false;
		try {
			log.debug(serialNum + ":" + "pulling dataUpdateNotify");
			byte[] out = NdPassThrough(pullNotifyByts, 800, serialNum, pullNotifyRsp, 0);
			if (out != null && Tool.getInt(out, 4, 2) == 0) {
				int count = Tool.getInt(out, 8, 2) / DATA_UPDATE_NOTIFY_LEN;
				log.debug("pullNotifyUpdate count:" + count);
				if (dataList != null) {
					for (int i = 0; i < count; i++) {
						byte[] bb = new byte[DATA_UPDATE_NOTIFY_LEN];
						System.arraycopy(out, 12 + DATA_UPDATE_NOTIFY_LEN * i, bb, 0, bb.length);
						dataList.add(bb);
					}
				}
				rc = true;
			}
		} catch (Exception e) {
			log.debug("", e);
		}

		return rc;
	}

	/* VDS command */
	public synchronized byte[] sendVDSCmd(byte[] in, int insize) {
		// Hex dumps of request and reply bracket the delegation to Agent.vds, so the exchange
		// appears in the log.
		Tool.printHexBytes(in, "ControllerMgr->VDS in:");
		byte[] rc = Agent.vds.CmdHandler(in, insize);
		Tool.printHexBytes(rc, "ControllerMgr->VDS out:");
		return rc;
	}

	/* snapshot Agent */
	public synchronized byte[] sendSnapshotCfgCmd(byte[] in, int insize) {
		Tool.printHexBytes(in, "ControllerMgr->SnapshotAgent in:");
		byte[] rc = Agent.snapshotAgent.handle(in, insize);
		Tool.printHexBytes(rc, "ControllerMgr->SnapshotAgent out:");
		return rc;
	}

	/**
	 * The VDS event manager is wired before the controllers are opened. A controller whose open
	 * returns a negative handle gets no EvtMgr. If initEvtMgr fails, the handle is closed, set to
	 * -1 and the slot nulled, so later lookups treat that controller as unavailable.
	 */
	public void init(int numOfController) {
		// create vds
		if (agent.isSupportVDS) {
			agent.vdsEvtMgr = new VdsEvtMgr(this);
			Agent.vds.setEvtMgr(agent.vdsEvtMgr);
		}

		// open nrc controller
		for (int i = 0; i < numOfController; i++) {
			Agent.handler[i] = Agent.nrc.NrcOpenComm(1, Agent.controller[i], 0);
			log.debug(Agent.controller[i] + ":open:" + Agent.handler[i]);

			if (Agent.handler[i] >= 0) {
				Agent.evtMgr[i] = new EvtMgr(this,
						Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 0,
						2, Agent.controller[i]);
				try {
					initEvtMgr(Agent.evtMgr[i], Agent.controller[i], Agent.handler[i]);
				} catch (IOException e) {
					Agent.nrc.NrcCloseComm(Agent.handler[i]);
					Agent.evtMgr[i] = null;
					Agent.handler[i] = -1;
					log.debug("EvtMgr init failed");
					log.debug("", e);
				}
			}
		}
	}

	/**
	 * Serves one listener per thread: a thread named "SSL" builds a TLS server socket from the key
	 * store, and any other name opens a plain socket. Each accepted connection becomes a
	 * ClientHandler in clientThreads, flagged as TLS or not. A BindException stops the Java
	 * service. Other failures end the loop and are only logged.
	 */
	public void run() {
		Socket so = null;

		ServerSocket aso = null;
		try {

			if (Thread.currentThread().getName().equals("SSL")) {
				// getResource with a bare name looks up the key store next to this class in the
				// newagent package.
				KeyStore kks = KeyStore.getInstance("JKS");
				kks.load(this.getClass().getResource(keystore).openStream(), keystorepass);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(kks, keystorepass);
				KeyStore tks = KeyStore.getInstance("JKS");
				tks.load(this.getClass().getResource(keystore).openStream(), keystorepass);
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(kmf.getKeyManagers(), null, new SecureRandom());
				ServerSocketFactory ssf = sslcontext.getServerSocketFactory();

				sslsso = ssf
						.createServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_SSL_DEFAULTPORT)));
				aso = sslsso;
			} else {
				sso = new ServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
				aso = sso;
			}

			while (true) {
				// Thread.interrupted clears the flag, and it is checked only between accepts, so
				// an interrupt takes effect after the next connection arrives.
				if (Thread.currentThread().interrupted()) {
					return;
				}
				so = aso.accept();
				ClientHandler client;
				if (aso instanceof SSLServerSocket) {
					client = new ClientHandler(so, this, clientThreads, true);
				} else {
					client = new ClientHandler(so, this, clientThreads, false);
				}
				client.start();
				// The one-second pause after each accept caps intake at roughly one new client per
				// second.
				Thread.currentThread().sleep(1000);
			}
		} catch (BindException e) {
			log.debug("Socket Address has been occupied!", e);
			Agent.stopJavaService(null);
		} catch (IOException e) {
			log.debug("", e);
		} catch (InterruptedException e) {
			log.debug("ConnectMgr Interrupt");
		} catch (Exception e) {
			log.debug("", e);
		}
	}

	/**
	 * The arrays are sized from the current device count and filled in one call. Entries whose
	 * adapter number falls outside 0..128 are skipped. Each kept entry uses its 256-byte data
	 * block.
	 */
	public synchronized ArrayList getHostSCSIDevice() {
		ArrayList rc = new ArrayList();
		int cc = Agent.nrc.NrcGetAllDeviceNo();
		int[] path = new int[cc];
		int[] id = new int[cc];
		int[] lun = new int[cc];
		int[] adapterNo = new int[cc];
		byte[][] data = new byte[cc][256];

		Agent.nrc.NrcGetAllDeviceInfo(path, id, lun, adapterNo, data);

		for (int i = 0; i < cc; i++) {
			if (adapterNo[i] < 0 || adapterNo[i] > 128) {
				continue;
			}

			SCSIDevice dev = new SCSIDevice(path[i], id[i], lun[i], data[i]);
			rc.add(dev);
		}
		return rc;
	}

	/**
	 * Closes the handle of every controller with a positive serial, rescans the bus, waits 800 ms,
	 * and reopens them. Because the method is synchronized, NdPassThrough cannot run while the
	 * handles are -1. The EvtMgr objects are not rebuilt.
	 */
	public synchronized void scanScsiBus() {

		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.controller[i] > 0) {
				int rc = Agent.nrc.NrcCloseComm(Agent.handler[i]);
				Agent.handler[i] = -1;
				log.debug("scanScsiBus->" + Agent.controller[i] + ":close handler rc:" + rc);
			}
		}

		Agent.nrc.ScanScsiBus();

		// wait for delay
		try {
			Thread.currentThread().sleep(800);
		} catch (Exception e) {
		}

		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.controller[i] > 0) {
				Agent.handler[i] = Agent.nrc.NrcOpenComm(1, Agent.controller[i], 0);
				log.debug("scanScsiBus->" + Agent.controller[i] + ":open handler:" + Agent.handler[i]);
			}
		}
	}

	/**
	 * Closes the open handles but leaves their values in Agent.handler unchanged.
	 */
	public synchronized void closeAllNRC() {
		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.handler[i] >= 0) {
				int rc = Agent.nrc.NrcCloseComm(Agent.handler[i]);
				log.debug(Agent.controller[i] + ":close handler rc:" + rc);
			}
		}
	}

	/**
	 * A zero waitTime becomes 600. Both buffers are rounded up to a multiple of four, for example
	 * outsize 130 gives a 132-byte reply and a 10-byte request is zero-padded to 12. An unknown
	 * serial or a closed handle returns null without touching nrcCode. The two statuses treated as
	 * timeouts keep the handle open and return null. Any other non-zero status closes the handle,
	 * records fail_time, tells registered clients the controller is inactive, starts the
	 * controller scan, and returns null.
	 */
	public synchronized byte[] NdPassThrough(byte[] in, int outsize, int serialNum, int[] nrcCode, int waitTime) {

		long time = System.currentTimeMillis();
		if (waitTime == 0) {
			waitTime = 600;
		}

		int ns;
		if ((ns = outsize % 4) > 0) {
			ns = outsize + (4 - ns);
		} else {
			ns = outsize;
		}
		byte[] out = new byte[ns];

		if ((ns = in.length % 4) > 0) {
			ns = in.length + (4 - ns);
		} else {
			ns = in.length;
		}
		byte[] nin = new byte[ns];
		System.arraycopy(in, 0, nin, 0, in.length);

		int controllerIndex = getControllerIndexBySn(serialNum);
		if (controllerIndex != -1 && Agent.handler[controllerIndex] >= 0) {
			int retry = 0;
			int status = -1;

			Tool.printHexBytes(nin, "PassThru IN:    ");
			status = Agent.nrc.NrcPassThru(Agent.handler[controllerIndex], nin, nin.length, out, out.length, waitTime);
			Tool.printHexBytes(out, "PassThru OUT(" + status + "):");

			// Written before the status is interpreted, so callers such as retry can tell a
			// timeout from a hard failure.
			nrcCode[0] = status;

			// timeout: keep the handler open
			if (status == -30 || status == -28) {
				out = null;
				log.debug("NRC Timeout");
			} else if (status != 0) {
				int rc = Agent.nrc.NrcCloseComm(Agent.handler[controllerIndex]);
				log.debug(serialNum + ": NRC failed close handler:" + rc);
				Agent.handler[controllerIndex] = -1;
				Agent.fail_time[controllerIndex] = System.currentTimeMillis();
				out = null;
				notifyAgentInit(serialNum, false);
				agent.scanController.start();
			}
		} else {
			log.debug("ControllerMgr->NdPassThrough failed: handler < 0");
			out = null;
		}

		log.debug("ControllerMgr->NdPassThrough out cost:" + (System.currentTimeMillis() - time));

		return out;
	}

	/**
	 * Searches the whole evtMgr array rather than only the first numOfController slots. It returns
	 * the first match, or null.
	 */
	public EvtMgr getEvtMgrBySn(int sn) {
		EvtMgr rc = null;
		for (int i = 0; i < Agent.evtMgr.length; i++) {
			if (Agent.evtMgr[i] != null && Agent.evtMgr[i].serialNum == sn) {
				rc = Agent.evtMgr[i];
				break;
			}
		}

		return rc;
	}

	/**
	 * Returns the first matching index, or -1; NdPassThrough and notifyAgentInit both index the
	 * Agent arrays with it.
	 */
	public int getControllerIndexBySn(int sn) {
		int rc = -1;
		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.controller[i] == sn) {
				rc = i;
				break;
			}
		}

		return rc;
	}

	/**
	 * Gives the same answer as getControllerIndexBySn returning something other than -1.
	 */
	public boolean isGoodDeviceId(int sn) {
		boolean rc = false;
		for (int i = 0; i < Agent.numOfController; i++) {
			if (sn == Agent.controller[i]) {
				rc = true;
				break;
			}
		}

		return rc;
	}

	/**
	 * Builds the message once and writes it to each live client registered for the serial. Dead
	 * clients are removed through the iterator. A write failure is logged and the client stays
	 * registered.
	 */
	public synchronized void notifyNewEvent(long curIndex, int serialNum) {
		Integer key = new Integer(serialNum);
		Vector clients = (Vector) registeredController.get(key);
		if (clients != null) {
			byte[] out = MessageMgr.createEventNotificationMsg(curIndex, serialNum);
			Iterator ec = clients.iterator();
			while (ec.hasNext()) {
				ClientHandler client = (ClientHandler) ec.next();
				if (client.isAlive()) {
					try {
						client.out.write(out);
						client.out.flush();
						log.debug(serialNum + ":" + "Notify new events idx:" + curIndex);
					} catch (IOException e) {
						log.debug("", e);
					}
				} else {
					ec.remove();
				}
			}
		}
	}

	/**
	 * Only a false value is written to Agent.active; true leaves the flag as it was. Registered
	 * clients are notified in either case, and dead ones are pruned.
	 */
	public synchronized void notifyAgentInit(int serialNum, boolean active) {
		Integer key = new Integer(serialNum);
		int ctlrIndex = getControllerIndexBySn(serialNum);
		if (!active) {
			Agent.active[ctlrIndex] = active;
		}

		log.debug(serialNum + ":" + "Notify notifyAgentInit active:" + active);
		Vector clients = (Vector) registeredController.get(key);
		if (clients != null) {
			byte[] out = MessageMgr.createActiveNotificationMsg(active, serialNum);
			Iterator ec = clients.iterator();
			while (ec.hasNext()) {
				ClientHandler client = (ClientHandler) ec.next();
				if (client.isAlive()) {
					try {
						client.out.write(out);
						client.out.flush();
					} catch (IOException e) {
						log.debug("", e);
					}
				} else {
					ec.remove();
				}
			}
		}
	}

	/**
	 * Closes the socket of each live client and removes it. When a close throws, the continue
	 * skips the removal, so that client stays in the Vector. Dead clients are removed without a
	 * close.
	 */
	public synchronized void closeClientsOnSn(int serialNum) {
		Vector clients = (Vector) registeredController.get(new Integer(serialNum));
		if (clients != null) {
			Iterator ec = clients.iterator();
			while (ec.hasNext()) {
				ClientHandler client = (ClientHandler) ec.next();
				if (client.isAlive()) {
					try {
						client.so.close();
					} catch (IOException e) {
						log.debug("", e);
						continue;
					}
				}
				ec.remove();
			}
		}
	}

	/**
	 * VDS clients get the event message with serial number 0, and dead ones are pruned.
	 */
	public synchronized void notifyNewEvent(long curIndex) {
		if (registeredVds.size() == 0) {
			return;
		}

		byte[] out = MessageMgr.createEventNotificationMsg(curIndex, 0);
		Iterator ec = registeredVds.iterator();
		while (ec.hasNext()) {
			ClientHandler client = (ClientHandler) ec.next();
			if (client.isAlive()) {
				try {
					client.out.write(out);
					client.out.flush();
					log.debug("Vds Notify new events");
				} catch (IOException e) {
					log.debug("", e);
				}
			} else {
				ec.remove();
			}
		}
	}

	/**
	 * Works on a snapshot of the client threads. Slots that enumerate leaves null fail the
	 * instanceof test. Only the first client whose "IP:PORT" string equals oldLocker receives the
	 * message; newLocker is only carried in its body.
	 */
	public synchronized void notifyLockHolderChange(String oldLocker, String newLocker, int serialNum) {
		int count = clientThreads.activeCount();
		Thread[] ts = new Thread[count];
		clientThreads.enumerate(ts);

		byte[] out = MessageMgr.createLockHolderChangeMsg(newLocker, serialNum);
		for (int i = 0; i < count; i++) {
			if (ts[i] instanceof ClientHandler) {
				ClientHandler client = (ClientHandler) ts[i];

				// the old locker is identified by IP:PORT
				if (oldLocker.equals(client.clientIP + ":" + client.clientPort)) {
					try {
						client.out.write(out);
						client.out.flush();
					} catch (IOException e) {
						log.debug("", e);
					}
					return;
				}
			}
		}
	}

	/**
	 * VDS clients ignore serialNum and go to registeredVds. Others go into the per-serial Vector,
	 * which is created on first use. Repeated registration adds nothing.
	 */
	public synchronized void registerEvents(ClientHandler client, int serialNum) {
		if (client.clientID == Code.VDS) {
			if (!registeredVds.contains(client)) {
				registeredVds.add(client);
			}
		} else {
			Integer key = new Integer(serialNum);
			Vector clients = (Vector) registeredController.get(key);
			if (clients == null) {
				clients = new Vector();
				registeredController.put(key, clients);
			}

			if (!clients.contains(client)) {
				clients.addElement(client);
			}
		}
	}

	/**
	 * An unknown serial or an unregistered client is a no-op; the per-serial Vector remains in the
	 * map even when emptied.
	 */
	public synchronized void unRegisterEvents(ClientHandler client, int serialNum) {
		if (client.clientID == Code.VDS) {
			registeredVds.remove(client);
		} else {
			Integer key = new Integer(serialNum);
			Vector clients = (Vector) registeredController.get(key);
			if (clients == null) {
				return;
			}
			if (clients.contains(client)) {
				clients.remove(client);
			}
		}
	}

	/**
	 * Primes an event manager through a fixed sequence of queries and then starts it: clock tick
	 * period, controller and model names, slot-based assignment, and controller time. A null reply
	 * from the tick, name or time query aborts with IOException. The slot query may fail without
	 * effect. The data-update-notify probe always runs last.
	 */
	public void initEvtMgr(EvtMgr evtMgr, int serialNum, int handler) throws IOException {
		byte[] in = null;
		byte[] out = null;
		int rsp[] = new int[1];

		// get Clock Tick Period
		in = new byte[] { 0, 1, 0, 0, 0, 1, 0, 0 };
		Tool.setValue(in, 1, 2, 2);
		out = NdPassThrough(in, 136, serialNum, rsp, 0);
		if (out == null) {
			throw new IOException("PassThrough Error");
		}

		// The 4-byte field at offset 40 is decoded by getClockTickPeriod into a float.
		evtMgr.setClockTickPeriod(getClockTickPeriod(Tool.getInt(out, 40, 4)));

		// get controller name and model name
		in = new byte[] { 0, 1, 0, 0, 0, 0, 1, 8 };
		Tool.setValue(in, 1, 2, 2);
		out = NdPassThrough(in, 136, serialNum, rsp, 0);
		if (out == null) {
			throw new IOException("PassThrough Error");
		}

		// The name and model offsets are relative to the reply data, which begins at byte 12. A
		// non-positive name length gives "N/A". The model has no fallback, so a zero length yields
		// an empty string.
		int namelen = Tool.getInt(out, 18, 2); // controller name len
		int nameoff = Tool.getInt(out, 20, 2); // controller name offset
		byte[] name = new byte[namelen];
		if (namelen <= 0) {
			evtMgr.controllerName = "N/A";
		} else {
			System.arraycopy(out, 12 + nameoff, name, 0, namelen);
			evtMgr.controllerName = new String(name);
		}

		int modellen = Tool.getInt(out, 36, 2); // model len
		int modeloff = Tool.getInt(out, 38, 2); // model data offset
		byte[] model = new byte[modellen];
		System.arraycopy(out, 12 + modeloff, model, 0, modellen);
		evtMgr.modelName = new String(model);

		// determine if this device supports slot based assignment
		in = new byte[] { 0, 1, 0, 0, 0, 0, 1, 10 };
		Tool.setValue(in, 1, 2, 2);
		out = NdPassThrough(in, 32, serialNum, rsp, 0);
		if (out != null && Tool.getInt(out, 4, 2) == 0) {
			// Bit 8 of the 4-byte value at offset 16 clear means slot based; for example 0x100
			// gives false and 0x0 gives true.
			evtMgr.slot_based_assign = (Tool.getInt(out, 16, 4) >> 8 & 0x01) == 0;
			log.debug("slot_based_assign:" + evtMgr.slot_based_assign);

			if (evtMgr.slot_based_assign) {
				// get primary controller info
				in = new byte[] { 0, 0, 0, 0 };
				Tool.setValue(in, 41, 2, 2);
				out = NdPassThrough(in, 28, serialNum, rsp, 0);
				if (out != null && Tool.getInt(out, 4, 2) == 0) {
					// The high bit of the byte at offset 10 selects primary_in_slot 1; otherwise
					// it is 0.
					if ((Tool.getInt(out, 10, 1) & 0x80) == 0x80) {
						evtMgr.primary_in_slot = 1;
					} else {
						evtMgr.primary_in_slot = 0;
					}

					log.debug("primary_in_slot:" + evtMgr.primary_in_slot);
				}
			}
		}

		// get controller time
		in = new byte[] { 0, 0, 0, 0 };
		Tool.setValue(in, 5, 2, 2);
		out = NdPassThrough(in, 24, serialNum, rsp, 0);
		if (out == null) {
			throw new IOException("PassThrough Error");
		}

		long conInitTime = Tool.getLong(out, 8, 4);
		// A signed byte, so the time zone value ranges from -128 to 127.
		int timezone = out[20];
		evtMgr.setTimeInfor(conInitTime, timezone);

		// Uses evtMgr.serialNum rather than the parameter. Records returned by this first pull are
		// in updatelist before the manager thread starts.
		evtMgr.support_data_update_notify = pullNotifyUpdate(evtMgr.serialNum, evtMgr.updatelist);
		log.debug("Controller sn:" + evtMgr.serialNum + " support data update notify:"
				+ evtMgr.support_data_update_notify);

		evtMgr.start();
	}

	/**
	 * Rereads the controller time and, if slot-based assignment is already known, the primary
	 * slot. Both use the same reply offsets as initEvtMgr. slot_based_assign itself is not queried
	 * again.
	 */
	public void reInitTime(EvtMgr evtMgr, int serialNum) throws IOException {
		byte[] in = null;
		byte[] out = null;
		int rsp[] = new int[1];

		// get controller time
		in = new byte[] { 0, 0, 5, 0 };
		out = NdPassThrough(in, 24, serialNum, rsp, 0);
		if (out == null) {
			throw new IOException("PassThrough Error");
		}

		long conInitTime = Tool.getLong(out, 8, 4);
		int timezone = out[20];
		evtMgr.setTimeInfor(conInitTime, timezone);

		if (evtMgr.slot_based_assign) {
			// get primary controller info
			in = new byte[] { 0, 0, 0, 0 };
			Tool.setValue(in, 41, 2, 2);
			out = NdPassThrough(in, 28, serialNum, rsp, 0);
			if (out != null && Tool.getInt(out, 4, 2) == 0) {
				if ((Tool.getInt(out, 10, 1) & 0x80) == 0x80) {
					evtMgr.primary_in_slot = 1;
				} else {
					evtMgr.primary_in_slot = 0;
				}

				log.debug("primary_in_slot:" + evtMgr.primary_in_slot);
			}
		}
	}

	// retry up to 30 times while the status is -30, waiting 2 sec each time.
	public byte[] retry(byte[] in, int size, int serialNum, int rsp[]) {
		// Makes no call and returns null unless rsp[0] already holds -30. The loop stops at the
		// first other status, and the last reply is returned. When NdPassThrough returns early,
		// rsp is left unchanged, so all attempts run, about 60 seconds in total. The method is not
		// synchronized, so other calls can run between attempts.
		byte[] rc = null;
		int count = 30;
		while (rsp[0] == -30 && count > 0) {
			try {
				Thread.currentThread().sleep(2000);
			} catch (Exception e) {
			}

			rc = NdPassThrough(in, size, serialNum, rsp, 0);
			count--;
		}
		return rc;
	}

	/**
	 * The request is a header plus the raw password. The level is index shifted into the high
	 * nibble, so index 2 gives 0x20. A null reply gives Code.agent_init. Reply byte 4 other than
	 * 0xff gives Code.ok. Anything else, or an IOException, leaves Code.password_mismatch.
	 */
	public int checkPW(byte[] pw, int serialNum, int index) {
		int rc = Code.password_mismatch;
		int rsp[] = new int[1];
		ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
		OutputCdataStream oms = new OutputCdataStream(bs);
		byte[] in = new byte[12 + pw.length];
		byte[] out = new byte[12];

		try {
			oms.writeCChar(0); // major o-code
			oms.writeCChar(1); // minor o-code
			oms.writeCInt(8); // opcode packet size

			oms.writeCChar(17);
			oms.writeCChar(0); // Reserved 1 byte
			oms.writeCChar(0);
			oms.writeCChar(0);

			int pp = (index << 4);
			oms.writeCChar(pp); // password level
			oms.writeCInt(0); // Reserved 4 byte
			oms.writeCChar(pw.length); // [password length]

			oms.write(pw); // actual password

			System.arraycopy(bs.toByteArray(), 0, in, 0, in.length);

			out = NdPassThrough(in, 12, serialNum, rsp, 0);
			if (out == null) {
				rc = Code.agent_init;
			} else if ((out[4] & 0xff) != 0xff) {
				rc = Code.ok;
			}

		} catch (IOException e) {
			log.debug("", e);
		}

		return rc;
	}

	/**
	 * dataLen and fileSize are out-parameters. dataLen[0] gives the requested size on entry and
	 * the bytes read on return. The reply is padded to four bytes, so 10 bytes read give a 12-byte
	 * array. The method returns null for a path outside DATPATH, a missing file, or a startPos at
	 * or past the end. trim strips leading and trailing characters up to space, including NUL
	 * padding.
	 */
	public byte[] readFile(byte[] fileName, int startPos, int[] dataLen, long[] fileSize) {
		String name = new String(fileName).trim();
		byte[] buf = new byte[dataLen[0]];
		byte[] data = null;

		try {
			File file = new File(DATPATH + File.separator + name);
			if (isInsideDatPath(file) && file.exists()) {
				try (RandomAccessFile in = new RandomAccessFile(DATPATH + File.separator + name, "r")) {
					fileSize[0] = in.length();
					if (startPos < fileSize[0]) {
						in.seek(startPos);
						dataLen[0] = in.read(buf);
						int adjustbytes = (dataLen[0] % 4 > 0) ? (dataLen[0] + 4 - (dataLen[0] % 4)) : dataLen[0];
						data = new byte[adjustbytes];
						System.arraycopy(buf, 0, data, 0, dataLen[0]);
					}
				}
			}
		} catch (IOException e) {
			log.debug("", e);
		}

		return data;
	}

	/**
	 * Writes dataLen bytes at startPos, extending the file when startPos is past its end. Missing
	 * parent directories are created first. The method returns Code.cannot_create_file for a path
	 * outside DATPATH or an unopenable file. It returns Code.invalid_data when the canonical path
	 * cannot be resolved or the write fails.
	 */
	public synchronized int writeFile(byte[] fileName, int startPos, int dataLen, byte[] data) {
		int rc = Code.ok;
		String name = new String(fileName).trim();
		name = DATPATH + File.separator + name;
		try {
			if (!isInsideDatPath(new File(name))) {
				return Code.cannot_create_file;
			}
		} catch (IOException e) {
			log.debug("", e);
			return Code.invalid_data;
		}
		// name always carries the DATPATH prefix, so getParent has a value here.
		String dir = new File(name).getParent();
		if (!new File(dir).exists()) {
			new File(dir).mkdirs();
		}

		try (RandomAccessFile in = new RandomAccessFile(name, "rw")) {
			in.seek(startPos);
			in.write(data, 0, dataLen);
		} catch (FileNotFoundException e) {
			log.debug("", e);
			rc = Code.cannot_create_file;
		} catch (IOException e) {
			log.debug("", e);
			rc = Code.invalid_data;
		}

		return rc;
	}

	/**
	 * Sends a fixed 12-byte request carrying the log index. The reply and status are not examined,
	 * and any exception is only logged.
	 */
	public void clearLog(int serialNum, long index) {
		int rsp[] = new int[1];
		ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
		OutputCdataStream oms = new OutputCdataStream(bs);
		byte[] in = new byte[12];
		byte[] out = new byte[8];

		try {
			oms.writeCChar(0);
			oms.writeCChar(2);
			oms.writeCInt(130);

			oms.writeCChar(0);
			oms.writeCChar(0);
			oms.writeCChar(0);
			oms.writeCChar(0);

			oms.writeCLong(index);

			System.arraycopy(bs.toByteArray(), 0, in, 0, 12);
			out = NdPassThrough(in, 12, serialNum, rsp, 0);

		} catch (Exception e) {
			log.debug("", e);
		}
	}

	/**
	 * ThreadGroup.activeCount is an estimate, so the value can lag connections that just opened or
	 * closed.
	 */
	public int checkConnection() {
		return clientThreads.activeCount();
	}

	/**
	 * Only interrupts the live managers; it does not wait for them to stop.
	 */
	public void stopAllEvtMgr() {
		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive()) {
				Agent.evtMgr[i].interrupt();
			}
		}
	}

	/**
	 * The client snapshot is taken before anything closes. Each listener close has its own try, so
	 * a listener that was never created does not stop the others. Null slots in the snapshot
	 * throw, and the empty catch skips them.
	 */
	public void closeAllConnection() {
		Thread group[] = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(group);
		log.debug("close all connection");

		try {
			sso.close();
		} catch (Exception e) {
			log.debug("", e);
		}

		try {
			sslsso.close();
		} catch (Exception e) {
			log.debug("", e);
		}

		// close auto discovery listeners
		try {
			autoListener.close();
		} catch (Exception e) {
			log.debug("", e);
		}

		try {
			udpListener.close();
		} catch (Exception e) {
			log.debug("", e);
		}

		for (int i = 0; i < group.length; i++) {
			try {
				((ClientHandler) group[i]).shutdown = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only GUI and EVENTMONITOR clients get the reset message. A failure on one client is logged
	 * and the loop continues.
	 */
	public synchronized void notifyReset(int op) {
		Thread group[] = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(group);

		byte[] out = MessageMgr.createNotifyResetMsg(op);
		for (int i = 0; i < group.length; i++) {
			try {
				ClientHandler client = (ClientHandler) group[i];
				if (client.clientID == Code.GUI || client.clientID == Code.EVENTMONITOR) {
					client.out.write(out);
					client.out.flush();
				}
			} catch (Exception e) {
				log.debug("", e);
			}
		}
	}

	// sendMessage service
	public synchronized void notifyDataUpdate(byte[] message, int serialNum) {
		Vector clients = (Vector) registeredController.get(new Integer(serialNum));
		if (clients == null || clients.size() == 0) {
			return;
		}
		byte[] out = MessageMgr.createNotifyUpdateMsg(message, serialNum);
		Iterator ec = clients.iterator();
		while (ec.hasNext()) {
			try {
				ClientHandler client = (ClientHandler) ec.next();
				if (client.clientID == Code.GUI
						|| client.clientID == Code.EVENTMONITOR) {
					client.out.write(out);
					client.out.flush();
				}
			} catch (Exception e) {
				log.debug("notifyDataUpdate failed:", e);
			}
		}
	}

	// auto discovery
	public void initAutoDiscovery() {
		try {
			InetAddress iadr = InetAddress.getByName(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
			MulticastSocket multiSo = new MulticastSocket(
					Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)));
			multiSo.setInterface(InetAddress.getLocalHost());
			System.out.println(InetAddress.getLocalHost().toString());
			multiSo.joinGroup(iadr);

			autoListener = new AutoListener(agent, multiSo, iadr,
					Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)),
					Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			autoListener.start();

			// udp service
			int udpListenPort = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_LISTEN_DEFAULTPORT));
			int udpSendPort = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_SEND_DEFAULTPORT));
			DatagramSocket dSo = new DatagramSocket(udpListenPort);
			udpListener = new AutoListener(agent, dSo, udpSendPort,
					Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			udpListener.start();
		} catch (BindException be) {
			be.printStackTrace();
			System.exit(0);
		} catch (Exception e) {
			log.debug("", e);
		}
	}

	@Override
	public String toString() {
		return "RAID Agent(" + Agent.version() + ")";
	}

	private boolean isInsideDatPath(File file) throws IOException {
		// The trailing separator keeps a sibling directory whose name merely starts with the same
		// text, such as dat2, from passing the prefix test.
		String base = new File(DATPATH).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Treats the low 25 bits as a fraction added to 1 (0x02000000 and 33554432 both equal 2^25)
	 * and the bits above 26 as a power-of-two exponent. For example, 0x04000000 gives 1.0 × 2^1 =
	 * 2.0.
	 */
	private float getClockTickPeriod(long period) {
		return ((period & 0x01ffffff) + 0x02000000) / 33554432F
				* (float) Math.pow(2, period >> 26);
	}
}
