/*
 * Runs a daemon thread that answers host-discovery datagrams with a HostUp message carrying the
 * agent's port. One constructor takes a multicast socket and group and replies to the sender's own
 * port; the other takes a plain datagram socket and replies to a fixed sendPort. The loop runs
 * until close() closes the socket, which makes receive throw and ends the loop.
 */
package newagent.autodiscovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import newagent.Agent;
import newagent.Code;
import newagent.MessageMgr;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * Answers discovery datagrams: GetAllHosts (0x45) and GetHostInfo (0x46) get a HostUp message.
 * The multicast listener answers the sender's port, the UDP listener the sender's sendPort.
 * close() closes the socket, which ends the thread.
 */
public class AutoListener extends Thread {
	static Logger log = Logger.getLogger("agent_log");
	Agent agent;
	DatagramSocket so;
	InetAddress group;
	int listenPort;
	/**
	 * -1 marks the multicast form; run() replies to a positive sendPort, and otherwise to the
	 * packet's source port.
	 */
	int sendPort = -1;
	int agentPort;

	public AutoListener(Agent agent, MulticastSocket so, InetAddress group, int listenPort, int agentPort) {
		super("AutoListener");
		this.agent = agent;
		this.so = so;
		this.group = group;
		this.listenPort = listenPort;
		this.agentPort = agentPort;
		setDaemon(true);
	}

	public AutoListener(Agent agent, DatagramSocket so, int sendPort, int agentPort) {
		super("UdpListener");
		this.agent = agent;
		this.so = so;
		this.sendPort = sendPort;
		this.agentPort = agentPort;
		setDaemon(true);
	}

	public void run() {
		// One buffer is reused for every packet; receive truncates datagrams longer than 1024
		// bytes.
		byte[] buf = new byte[1024];
		while (!so.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				so.receive(in);
				// The command is read before the length is checked, but the check below discards
				// any packet too short to hold it.
				int cmd = Tool.getInt(buf, 4, 2);
				// Packets shorter than 6 bytes, or with a wrong magic code, or with any command
				// other than the two discovery ones, are dropped without a reply.
				if (in.getLength() < 6 || Tool.getInt(buf, 0, 2) != Code.Magic_Code
						|| (cmd != Code.GetAllHosts && cmd != Code.GetHostInfo))
					continue;
				byte[] out = MessageMgr.createHostUpMsg(agentPort);
				int port = sendPort > 0 ? sendPort : in.getPort();
				so.send(new DatagramPacket(out, out.length, in.getAddress(), port));
				log.debug("HostUp sent to " + in.getAddress() + ":" + port);
			} catch (IOException e) {
				// After close() the exception from receive is the normal way out and is not
				// logged; other IO errors are logged at debug level and the loop goes on.
				if (!so.isClosed())
					log.debug("", e);
			}
		}
	}

	public void close() {
		so.close();
	}
}
