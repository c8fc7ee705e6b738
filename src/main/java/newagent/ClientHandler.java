/*
 * Serves one client connection on its own thread. run reads bytes from the socket and uses
 * handleInput to cut them into framed packets. Each packet is dispatched by command code to a
 * handler, and run writes back one reply for every packet except Alive keep-alives. Handlers share
 * per-session state: the login flag, the negotiated protocol version, the password, guest and
 * agent authentication flags, and per-controller acknowledgement indexes. Device locks live in the
 * shared server Locker map as ip:port holder strings and are released when the session ends.
 * Pass-through commands may queue a data-update broadcast, and a Reset/Shutdown command ends the
 * loop and tells the server to exit or reset the agent.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import tool.Tool;

public class ClientHandler extends Thread {
    static Logger log = Logger.getLogger("agent_log");
    Socket so;
    /**
     * A pass-through packet with serial number 0 and an operation field at offset 50 above this
     * value is sent to the VDS command path instead of to a controller.
     */
    final int VDS_CODE = 0x90;
    /**
     * When the operation field at offset 50 equals this value, the pass-through packet goes to the
     * snapshot agent. This check runs before any device-id validation.
     */
    final int SNAPSHOT_AGENT_MAGIC_CODE = 0xfdfa;
    /**
     * Receive buffer that starts at 4124 bytes. handleInput replaces it with a larger array when a
     * saved partial packet plus a new read would not fit, and later reads then fill the larger
     * array.
     */
    byte[] buf = new byte[4124];
    /**
     * The packet currently being processed; handleInput sets it and every handler reads it.
     */
    Message inMsg;
    boolean isLogin = false;
    /**
     * Set by a successful lock, force-lock or authenticate and cleared by unlock. LockAnyway, file
     * access, log clearing and password-checked pass-through all require it.
     */
    boolean isPWOK = false;
    String clientIP;
    int clientPort;
    ControllerMgr server;
    BufferedInputStream in;
    BufferedOutputStream out;
    byte[] outMsgBytes;
    int clientID;
    /**
     * Last acknowledged event index per controller. Login sizes it, and NotificationAck only lets
     * each entry move forward.
     */
    long[] ackIndex;
    /**
     * Bytes of an incomplete packet kept from the previous read; handleInput places them in front
     * of the next read.
     */
    byte[] leftbytes = null;
    /**
     * Count of valid bytes in buf, including any leftover bytes placed in front.
     */
    int readbytes;
    /**
     * Read cursor into buf. run advances it past each handled packet, and handleInput advances it
     * past bytes that do not start a packet.
     */
    int bufPos = 0;
    byte proMaj, proMin;
    /**
     * Set by a pass-through command that needs a data-update broadcast; run sends the broadcast
     * once all packets from the current read are handled.
     */
    boolean notifyUpdate = false;
    byte[] notifyUpdateData;
    int notifyUpdateID = 0;
    boolean shutdown = false;
    /**
     * 0 means no action, 1 exits the agent and 2 resets it; handleResetShutdown sets it.
     */
    int shutdownop = 0;
    /**
     * Set by agent password or proxy key authentication, and required by the
     * configuration-changing commands.
     */
    boolean isAgentAuthenticate = false;
    /**
     * True when the device was locked with the password guest, which limits pass-through to the
     * operations isGuestPermit allows.
     */
    boolean asGuest = false;
    /**
     * Cache of host SCSI devices shared by the device-info and device-list handlers.
     */
    ArrayList scsiDevices = new ArrayList();
    /**
     * Set at login for the SUPER client id; it lets pass-through skip the lock and guest checks.
     */
    boolean isProxyAuthenticate = false;
    /**
     * When true the header CRC result is replaced by Code.ok, so every framed packet is treated as
     * valid.
     */
    boolean useSSL = false;
    boolean VDSINIT = false;
    /**
     * Output wrapper shared by both notification builders; each call assigns a new one.
     */
    OutputCdataStream oms = null;

    /**
     * Names the thread after the peer address. The streams are opened in run, so nothing reads the
     * socket until the thread starts.
     */
    public ClientHandler(Socket so, ControllerMgr server, ThreadGroup parent, boolean usessl) {
        super(parent, so.getInetAddress().toString());
        this.so = so;
        this.server = server;
        useSSL = usessl;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(so.getInputStream());
            out = new BufferedOutputStream(so.getOutputStream());
            // Each pass handles one socket read. A shutdown set by a handler stops the loop only
            // after every packet already in that read has been answered.
            while (!shutdown) {
                // End of stream means the peer closed the connection; its locks are released
                // before the socket is closed.
                if ((readbytes = in.read(buf)) == -1) {
                    log.debug("Client finish");
                    releaseLocker();
                    so.close();
                    break;
                }
                // handleInput moves any leftover bytes to the front of buf, so scanning restarts
                // at 0 after every read.
                bufPos = 0;
                // Runs once per complete packet in the buffer. A false return means the rest of
                // the buffer is empty or has been saved as leftover.
                while (handleInput()) {
                    outMsgBytes = null;
                    // 350 means success; any other code is answered with an error message
                    int rc;
                    if (useSSL)
                        rc = Code.ok;
                    else
                        rc = inMsg.checkHeaderCRC();
                    // The request id is used only to tag the hex dumps of the incoming and
                    // outgoing packets.
                    int reqid = inMsg.getValue(8);
                    Tool.printHexBytes(inMsg.msg, "Packet(" + reqid + ")IN:      ");
                    if (rc == Code.ok) {
                        // The command code selects the handler. Each handler returns a status and,
                        // on success, usually stores its reply in outMsgBytes.
                        switch (inMsg.getValue(2)) {
                            case Code.SCANSCSIBUS:
                                rc = handleScanScsiBus();
                                break;
                            case Code.LogIn:
                                rc = handleLogin();
                                break;
                            case Code.LogOut:
                                rc = handleLogout();
                                break;
                            case Code.Lock:
                                rc = handleLock();
                                break;
                            case Code.LockAnyway:
                                rc = handleLockAnyway();
                                break;
                            case Code.ForceLock:
                                rc = handleForceLock();
                                break;
                            case Code.UnLock:
                                rc = handleUnLock();
                                break;
                            case Code.Authenticate:
                                rc = handleAuthenticate();
                                break;
                            case Code.ReadFile:
                                rc = handleReadFile();
                                break;
                            case Code.WriteFile:
                                rc = handleWriteFile();
                                break;
                            case Code.QueryMode:
                                rc = handleQueryMode();
                                break;
                            case Code.GetAllComm:
                                rc = handleGetAllComm();
                                break;
                            case Code.GetAllCommCount:
                                rc = handleGetAllCommCount();
                                break;
                            case Code.Register:
                                rc = handleRegister();
                                break;
                            case Code.NewRegister:
                                rc = handleNewRegister();
                                break;
                            case Code.UnRegister:
                                rc = handleUnRegister();
                                break;
                            case Code.NewUnRegister:
                                rc = handleNewUnRegister();
                                break;
                            case Code.GetEvent:
                                rc = handleGetEvent();
                                break;
                            case Code.GetEventIdx:
                                rc = handleGetEventIdx();
                                break;
                            case Code.NotificationAck:
                                rc = handleNotificationAck();
                                break;
                            case Code.ClearLog:
                                rc = handleClearLog();
                                break;
                            case Code.Agent_SSL:
                                rc = handleSSL();
                                break;
                            case Code.Agent_Reset_Shutdown:
                                rc = handleResetShutdown();
                                break;
                            case Code.Agent_Authenticate:
                                rc = handleAgentAuthenticate();
                                break;
                            case Code.Agent_Set_Password:
                                rc = handleAgentSetPWD();
                                break;
                            case Code.Agent_PORT:
                                rc = handlePort();
                                break;
                            case Code.Agent_AutoDiscovery_IP_Port:
                                rc = handleAutoDiscovery();
                                break;
                            case Code.Agent_Pull_Event_Period:
                                rc = handlePullPeriod();
                                break;
                            case Code.Agent_Get_Config_Infor:
                                rc = handleGetConfigInfor();
                                break;
                            case Code.Agent_Get_Host_Device_Infor:
                                rc = handleGetHostDeviceInfor();
                                break;
                            case Code.Agent_Get_Host_Device_List:
                                rc = handleGetHostDeviceList();
                                break;
                            case Code.Agent_Save_Config_Infor:
                                rc = handleSaveConfigInfor();
                                break;
                            case Code.Agent_Get_Host_Directory_View:
                                rc = handleGetHostDirView();
                                break;
                            case Code.Agent_Get_Host_Name:
                                rc = handleGetHostName();
                                break;
                            case Code.Agent_Proxy_Key_Authenticate:
                                rc = handleProxyKeyAuthenticate();
                                break;
                            case Code.EonPath_Command:
                                rc = handleEonPathCmd();
                                break;
                            case Code.PassThrough:
                                // PassThrough enforces the lock and guest rules; NdPassThrough
                                // skips them.
                                rc = handleNdPassThrough(true);
                                break;
                            case Code.NdPassThrough:
                                rc = handleNdPassThrough(false);
                                break;
                            case Code.Agent_VDS_Support:
                                rc = handleVDSSupport();
                                break;
                            // Keep-alives get no reply. bufPos must still move past the packet, or
                            // handleInput would find the same packet again on every call.
                            case Code.Alive:
                                bufPos += inMsg.msg.length;
                                continue;
                            default:
                                // Unknown command codes get an error reply carrying
                                // invalid_command.
                                rc = Code.invalid_command;
                        }
                    }
                    // A failed handler gets an error message carrying rc. So does a handler that
                    // succeeded without building a reply, such as handleEonPathCmd. Either way
                    // each non-keep-alive packet gets exactly one reply.
                    if (rc != Code.ok || outMsgBytes == null) {
                        outMsgBytes = MessageMgr.createErrorMsg(inMsg, rc);
                    }
                    Tool.printHexBytes(outMsgBytes, "Packet(" + reqid + ")OUT(" + rc + "):");
                    out.write(outMsgBytes);
                    out.flush();
                    // Skips the handled packet; inMsg.msg is exactly the inSize plus 44 bytes that
                    // handleInput cut out.
                    bufPos += inMsg.msg.length;
                }
                // If several commands in one read set the flag, only the last one's data and
                // serial number are broadcast, because each overwrites notifyUpdateData and
                // notifyUpdateID.
                if (notifyUpdate) {
                    server.notifyDataUpdate(notifyUpdateData, notifyUpdateID);
                    notifyUpdate = false;
                    notifyUpdateData = null;
                    notifyUpdateID = 0;
                }
            }
            // Runs only after a Reset/Shutdown command. Event managers stop and peers are notified
            // before connections close, and only then does the agent exit (1) or reset (2).
            if (shutdownop != 0) {
                server.stopAllEvtMgr();
                server.notifyReset(shutdownop);
                server.closeAllConnection();
                if (shutdownop == 1)
                    server.agent.exit();
                else if (shutdownop == 2)
                    server.agent.reset();
            }
        } catch (Exception e) {
            // Any exception from a read, a handler or a write ends the session, and the session's
            // locks are released as on a normal disconnect.
            log.debug("client stop", e);
            releaseLocker();
            try {
                so.close();
            } catch (IOException ex) {
            }
        }
        log.debug("client session stop");
    }

    /**
     * Returns true with inMsg set when a complete packet starts at or after bufPos, and false
     * otherwise. On false, any incomplete tail is saved in leftbytes for the next read.
     */
    private boolean handleInput() {
        boolean rc = false;
        if (leftbytes != null) {
            log.debug("client handleInput has left");
            // The fresh read is copied aside first, because buf is overwritten from index 0 with
            // the leftover bytes. Example: 10 leftover bytes and a 100-byte read give 110 valid
            // bytes, the first 10 of them the leftover.
            byte[] temp = new byte[readbytes];
            System.arraycopy(buf, 0, temp, 0, temp.length);
            // The buffer grows only when the merged data would not fit in its current length.
            if ((readbytes + leftbytes.length) > buf.length) {
                buf = new byte[readbytes + leftbytes.length];
            }
            System.arraycopy(leftbytes, 0, buf, 0, leftbytes.length);
            System.arraycopy(temp, 0, buf, leftbytes.length, temp.length);
            readbytes += leftbytes.length;
            leftbytes = null;
            temp = null;
        }
        while (bufPos < readbytes) {
            // a packet starts with the header mark 0xaefa and carries its data size at offset 20;
            // an incomplete one stays in leftbytes until the next read completes it
            if (Tool.getInt(buf, bufPos, 2) == Code.Magic_Code) {
                // With 40 or fewer bytes after the mark, the size field is not read and the tail
                // waits for more data.
                if (readbytes - bufPos <= 40)
                    break;
                // The packet length is this data size plus 44. Example: a size of 100 needs 144
                // bytes from bufPos; with only 120 available, those 120 bytes are saved as
                // leftover.
                int inSize = Tool.getInt(buf, bufPos + 20, 4);
                if (readbytes - bufPos >= inSize + 44) {
                    // A separate copy keeps inMsg valid after buf is reused or replaced.
                    byte[] cmdbuf = new byte[inSize + 44];
                    System.arraycopy(buf, bufPos, cmdbuf, 0, cmdbuf.length);
                    inMsg = new Message(cmdbuf);
                    rc = true;
                    return rc;
                }
                break;
            }
            // Bytes that do not start with the mark are skipped one at a time.
            bufPos++;
        }
        // An incomplete packet running from bufPos to the end is kept; if the scan reached the
        // end, nothing is kept.
        if (bufPos < readbytes) {
            leftbytes = new byte[readbytes - bufPos];
            System.arraycopy(buf, bufPos, leftbytes, 0, leftbytes.length);
        } else if (bufPos == readbytes)
            leftbytes = null;
        return rc;
    }

    /**
     * Only reports whether the agent supports VDS. It builds no reply, so run answers with a
     * status-only message carrying Code.ok or not_supported_platform.
     */
    private int handleVDSSupport() {
        int rc = Code.ok;
        if (!server.agent.isSupportVDS) {
            rc = Code.not_supported_platform;
        }
        return rc;
    }

    /**
     * Negotiates the protocol version, records the client identity and seeds the per-controller
     * acknowledgement indexes. Nearly every other handler requires the isLogin flag it sets.
     */
    private int handleLogin() {
        int rc = Code.ok;
        proMaj = inMsg.msg[42];
        proMin = inMsg.msg[43];
        // Only clients newer than the agent are refused. Example: with PRO_MAJOR 2 and PRO_MINOR
        // 1, a client at 2.3 or 3.0 is refused, while 1.9 or 2.1 is accepted. The fields are Java
        // bytes, so values of 128 and above compare as negative.
        if (proMaj > Agent.PRO_MAJOR || proMaj == Agent.PRO_MAJOR && proMin > Agent.PRO_MINOR) {
            rc = Code.unsupported_protocol_version;
            return rc;
        }

        // The client type comes from byte 40. SUPER marks a client that bypasses the pass-through
        // lock and guest checks.
        clientID = inMsg.msg[40];
        if (clientID == Code.SUPER) {
            isProxyAuthenticate = true;
        }
        // Sets the ip:port string that identifies this session as a lock holder.
        this.setClientIP();
        isLogin = true;
        // Each live controller starts at its current event index, so acknowledgements are accepted
        // only from that point on. Absent or dead controllers start at 0.
        ackIndex = new long[Agent.numOfController];
        for (int i = 0; i < ackIndex.length; i++) {
            if (Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive())
                ackIndex[i] = Agent.evtMgr[i].agentIndex;
        }
        outMsgBytes = MessageMgr.createLoginMsg(inMsg, proMaj, proMin);
        return rc;
    }

    private int handleLogout() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
        return rc;
    }

    /**
     * Grants the device lock to this session after a password or guest check, and records ip:port
     * in the shared Locker map.
     */
    private int handleLock() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        Object locker = server.Locker.get(new Integer(serialNum));
        // If any session already holds the lock, including this one, the reply names the holder
        // and the request succeeds. No password is checked and isPWOK does not change.
        if (locker != null) {
            outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum, locker.toString());
            return rc;
        }
        int len = inMsg.getValue(2048);
        // The password index is at offset 44 and the password bytes start at offset 52; a length
        // of 0 gives an empty array.
        int pwdIndex = Tool.getInt(inMsg.msg, 44, 4);
        byte[] pwd = new byte[len];
        if (len != 0)
            System.arraycopy(inMsg.msg, 52, pwd, 0, len);
        // The password guest, in any letter case, skips the server check and grants a lock with
        // guest limits.
        if (new String(pwd).equalsIgnoreCase("guest")) {
            asGuest = true;
        } else {
            // A non-ok code from checkPW is returned unchanged, so the client sees the specific
            // failure.
            rc = server.checkPW(pwd, serialNum, pwdIndex);
            if (rc != Code.ok) {
                return rc;
            }
            asGuest = false;
        }
        isPWOK = true;
        server.Locker.put(new Integer(serialNum), clientIP + ":" + clientPort);
        outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum, null);
        return rc;
    }

    /**
     * Checks the password and then takes the lock whether or not another session holds it; guest
     * is not accepted here.
     */
    private int handleForceLock() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        int len = inMsg.getValue(2048);
        int pwIndex = Tool.getInt(inMsg.msg, 44, 4);
        byte[] pwd = new byte[len];
        if (len != 0)
            System.arraycopy(inMsg.msg, 52, pwd, 0, len);
        rc = server.checkPW(pwd, serialNum, pwIndex);
        if (rc != Code.ok) {
            return rc;
        }
        isPWOK = true;
        asGuest = false;

        Object locker = server.Locker.get(new Integer(serialNum));
        // The previous holder is told only when it is a different session; forcing one's own lock
        // just rewrites the entry.
        if (locker != null && !locker.equals(clientIP + ":" + clientPort)) {
            // notify
            server.notifyLockHolderChange(locker.toString(), clientIP + ":" + clientPort, serialNum);
        }
        server.Locker.put(new Integer(serialNum), clientIP + ":" + clientPort);
        // The reply carries the previous holder string, or null when the device was unlocked.
        outMsgBytes = MessageMgr.createForceLockMsg(inMsg, serialNum, (locker == null) ? null : locker.toString());
        return rc;
    }

    /**
     * Takes the lock like ForceLock, but with no password in the packet; it relies on an earlier
     * successful password check in this session.
     */
    private int handleLockAnyway() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        if (!isPWOK) {
            rc = Code.not_authenticated;
            return rc;
        }

        Object locker = server.Locker.get(new Integer(serialNum));
        if (locker != null && !locker.equals(clientIP + ":" + clientPort)) {
            // notify
            server.notifyLockHolderChange(locker.toString(), clientIP + ":" + clientPort, serialNum);
        }
        server.Locker.put(new Integer(serialNum), clientIP + ":" + clientPort);
        outMsgBytes = MessageMgr.createForceLockMsg(inMsg, serialNum, (locker == null) ? null : locker.toString());
        return rc;
    }

    /**
     * Triggers a bus rescan and replies with a status-only message built from Code.ok.
     */
    private int handleScanScsiBus() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        server.scanScsiBus();
        outMsgBytes = MessageMgr.createErrorMsg(inMsg, rc);
        return rc;
    }

    /**
     * Only the session whose ip:port matches the Locker entry may unlock. Success also clears the
     * session's password and guest state.
     */
    private int handleUnLock() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        Object locker = server.Locker.get(new Integer(serialNum));
        if (locker == null) {
            rc = Code.not_locked;
            return rc;
        }
        if (!locker.equals(clientIP + ":" + clientPort)) {
            rc = Code.not_lock_holder;
            return rc;
        }
        isPWOK = false;
        asGuest = false;
        server.Locker.remove(new Integer(serialNum));
        outMsgBytes = MessageMgr.createUnLockMsg(inMsg, serialNum);
        return rc;
    }

    /**
     * Checks a device password without taking the lock; any checkPW failure is reported as
     * password_mismatch.
     */
    private int handleAuthenticate() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        int len = inMsg.getValue(2048);
        byte[] pwd = new byte[len];
        int pwIndex = Tool.getInt(inMsg.msg, 44, 4);
        // Unlike the lock handlers, this copy runs even when len is 0, which copies nothing.
        System.arraycopy(inMsg.msg, 52, pwd, 0, len);
        rc = server.checkPW(pwd, serialNum, pwIndex);
        if (rc != Code.ok) {
            rc = Code.password_mismatch;
            return rc;
        }
        isPWOK = true;
        asGuest = false;
        outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg, serialNum);
        return rc;

    }

    /**
     * Compares the length-prefixed password at offset 41 with the stored agent password. Success
     * enables the configuration commands for this session.
     */
    private int handleAgentAuthenticate() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        // The length is a single signed byte.
        int len = inMsg.msg[40];
        byte[] pwd = new byte[len];
        System.arraycopy(inMsg.msg, 41, pwd, 0, len);
        String spwd = AgentProperty.getValue(AgentProperty.AGENT_PASSWD);
        if (!spwd.equals(new String(pwd))) {
            rc = Code.password_mismatch;
            return rc;
        }
        isAgentAuthenticate = true;
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Replaces the stored agent password and needs a prior agent authentication in this session.
     * Later AgentAuthenticate checks read the new value through AgentProperty.
     */
    private int handleAgentSetPWD() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        int len = inMsg.msg[40];
        byte[] pwd = new byte[len];
        System.arraycopy(inMsg.msg, 41, pwd, 0, len);
        AgentProperty.setValue(AgentProperty.AGENT_PASSWD, new String(pwd));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;

    }


    /**
     * The reply comes entirely from MessageMgr; this handler only enforces login, as do the two
     * handlers below.
     */
    private int handleQueryMode() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createQueryMsg(inMsg);
        return rc;
    }

    private int handleGetAllComm() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg);
        return rc;
    }

    private int handleGetAllCommCount() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);
        return rc;
    }

    int vcc = 3;

    /**
     * Forwards a raw command to the snapshot agent, to VDS or to a controller, checked in that
     * order, and wraps the result in a pass-through reply.
     */
    private int handleNdPassThrough(boolean chkPW) {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        int inSize, outSize;
        byte[] passIn, passOut;
        // The snapshot route is taken before the serial number is validated, so any serial reaches
        // it.
        if (Tool.getInt(inMsg.msg, 50, 2) == SNAPSHOT_AGENT_MAGIC_CODE) {
            if (!server.agent.isSupportSnapshotAgt) {
                rc = Code.not_supported_platform;
                return rc;
            }
            // The payload length is getValue(32) minus 8, and the payload starts at offset 48.
            // Example: a value of 20 copies 12 bytes, from offset 48 to 59.
            inSize = inMsg.getValue(32) - 8;
            outSize = inMsg.getValue(16);
            passIn = new byte[inSize];
            System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
            passOut = server.sendSnapshotCfgCmd(passIn, inSize);
            outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
            return rc;
        }

        // Serial number 0 with an operation code above VDS_CODE goes to VDS instead of a
        // controller.
        if (serialNum == 0 && Tool.getInt(inMsg.msg, 50, 2) > VDS_CODE) {
            if (!server.agent.isSupportVDS) {
                rc = Code.not_supported_platform;
                return rc;
            }
            inSize = inMsg.getValue(32) - 8;
            outSize = inMsg.getValue(16);
            passIn = new byte[inSize];
            System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
            passOut = server.sendVDSCmd(passIn, inSize);
            outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
            return rc;
        }

        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }

        // Clients that logged in as SUPER skip both the lock check and the guest check.
        if (isProxyAuthenticate)
            chkPW = false;

        // Without a prior successful lock or authenticate, the command is refused as not_locked.
        if (chkPW && !isPWOK) {
            rc = Code.not_locked;
            return rc;
        }

        if (chkPW && asGuest && !isGuestPermit(inMsg.msg)) {
            rc = Code.guest_not_permit;
            return rc;
        }

        inSize = inMsg.getValue(32) - 8;
        outSize = inMsg.getValue(16);
        passIn = new byte[inSize];

        System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
        int[] rsp = new int[1];
        passOut = null;
        // Most commands go through a blocking retry loop. Only operation 8 with 1 at byte 52 and 0
        // or 2 at byte 56 gets a single attempt, with 2 as the last argument instead of 0.
        if (Tool.getInt(inMsg.msg, 50, 2) != 8 || (Tool.getInt(inMsg.msg, 52, 1) != 1) ||
                (Tool.getInt(inMsg.msg, 56, 1) != 0 && Tool.getInt(inMsg.msg, 56, 1) != 2)) {
            // Retries every 6 seconds while the socket is open. An rsp code of -30 or -28 ends the
            // loop at once as agent_busy; any other failure keeps waiting, which blocks this
            // session's thread.
            while (!so.isClosed()) {
                passOut = server.NdPassThrough(passIn, outSize, serialNum, rsp, 0);
                if (passOut != null) break;
                if (rsp[0] != -30 && rsp[0] != -28) {
                    log.debug("agent no response, in retry block until connection broken");
                    try {
                        Thread.sleep(6000);
                    } catch (Exception ex) {
                    }
                } else {
                    rc = Code.agent_busy;
                    return rc;
                }
            }
        } else {
            passOut = server.NdPassThrough(passIn, outSize, serialNum, rsp, 2);
            if (passOut == null) {
                // In the single-attempt path, -30 or -28 means busy and any other failure means
                // the controller is not in active mode.
                if (rsp[0] != -30 && rsp[0] != -28) {
                    log.debug("agent_not_in_active_mode");
                    rc = Code.agent_not_in_active_mode;
                } else
                    rc = Code.agent_busy;
                return rc;
            }
        }

        if (passOut == null)
            return Code.agent_not_in_active_mode;

        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        // A notification is queued only when the controller's event manager lacks
        // support_data_update_notify and needNotifyUpdate classifies the command as
        // state-changing; run broadcasts it later.
        if (evtMgr != null && !evtMgr.support_data_update_notify && this.needNotifyUpdate(inMsg.msg)) {
            notifyUpdate = true;
            notifyUpdateID = serialNum;
        }
        outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
        return rc;
    }

    /**
     * Writes an EVENT_UPDATE record carrying sIndex cast to int and keeps the first 16 bytes of
     * the stream in notifyUpdateData. It sets neither notifyUpdate nor notifyUpdateID.
     */
    private void notifyEventUpdate(long sIndex) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream(16);
        oms = new OutputCdataStream(bs);
        try {
            oms.writeCChar(Code.EVENT_UPDATE);
            oms.writeCChar(0);
            oms.writeCInt((int) sIndex);
            oms.writeCInt(0);
            oms.writeCLong(0);
            oms.writeCChar(0);
            oms.writeCChar(0);
            oms.writeCLong(0);
        } catch (IOException e) {
            log.debug(e);
        }
        notifyUpdateData = new byte[16];
        System.arraycopy(bs.toByteArray(), 0, notifyUpdateData, 0, 16);
    }

    // Builds the 16-byte data-update notification for pass-through commands that change controller state
    private boolean needNotifyUpdate(byte[] msg) {
        // Returns true only for the recognized operation codes, read from the 2-byte field at
        // offset 50. Each matching case writes a type code, a reserved zero and command-specific
        // fields.
        boolean rc = false;
        ByteArrayOutputStream bs = new ByteArrayOutputStream(16);
        oms = new OutputCdataStream(bs);
        int op = Tool.getInt(msg, 50, 2);
        try {
            switch (op) {
                case 1:
                    // Operation 1 gives a page update when bytes 54 and 55 are 1 and 1 and byte 59
                    // is 0x2b or 0x2d. It gives a data-service update when they are 1 and 2, the
                    // 2-byte field at 62 is 1 and byte 64 is one of the listed codes.
                    if (msg[54] == 0x01 && msg[55] == 0x01 && (msg[59] == 0x2b || msg[59] == 0x2d)) {
                        rc = true;
                        oms.writeCChar(Code.PAGE_UPDATE);
                        oms.writeCChar(0); // reserved
                        oms.writeCChar(msg[54]);
                        oms.writeCChar(msg[55]);
                        oms.writeCLong(0);
                        oms.writeCLong(0);
                    } else if (msg[54] == 0x01 && msg[55] == 0x02 && Tool.getInt(msg, 62, 2) == 0x01 &&
                            (msg[64] == 0x12 || msg[64] == 0x14 || msg[64] == 0x21 ||
                                    msg[64] == 0x23 || msg[64] == 0x25 || msg[64] == 0x22 || msg[64] == 0x33 || msg[64] == 0x34)) {
                        rc = true;
                        oms.writeCChar(Code.DATASERVICE_UPDATE);
                        oms.writeCChar(0); // reserved
                        oms.writeCChar(msg[64]);
                        oms.writeCChar(msg[65]);
                        // Bytes 65 and 64 choose where the 8 key bytes are copied from, and any
                        // other byte 65 writes 8 zeros. Example: 0x21 at 64 with 0x12 at 65 copies
                        // bytes 80 to 87, while 0x23 at 64 with 0x12 at 65 copies bytes 84 to 91.
                        if (msg[65] == 1) {
                            if (msg[64] == 0x21) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[72 + i]);
                            } else if (msg[64] == 0x22) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[68 + i]);
                            } else {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[68 + i]);
                            }
                        } else if (msg[65] == 2) {
                            for (int i = 0; i < 8; i++)
                                oms.writeCChar(msg[76 + i]);
                        } else if (msg[65] == 0x11) {
                            if (msg[64] == 0x21) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[72 + i]);
                            } else if (msg[64] == 0x22) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[68 + i]);
                            } else {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[76 + i]);
                            }
                        } else if (msg[65] == 0x12) {
                            if (msg[64] == 0x21) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[80 + i]);
                            } else if (msg[64] == 0x22) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[76 + i]);
                            } else if (msg[64] == 0x25) {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[80 + i]);
                            } else {
                                for (int i = 0; i < 8; i++)
                                    oms.writeCChar(msg[84 + i]);
                            }
                        } else {
                            for (int i = 0; i < 8; i++)
                                oms.writeCChar(0);
                        }
                    }
                    break;
                case 2:
                    // Operation 2 notifies when the 2-byte field at 56 is nonzero, or when bytes
                    // 54 and 55 are 2 and 1.
                    if (Tool.getInt(msg, 56, 2) != 0 || (msg[54] == 2 && msg[55] == 1)) {
                        rc = true;
                        oms.writeCChar(Code.PAGE_UPDATE);
                        oms.writeCChar(0); // reserved
                        oms.writeCChar(msg[54]);
                        oms.writeCChar(msg[55]);
                        oms.writeCLong(0);
                        oms.writeCLong(0);
                    }
                    break;
                case 8:
                    // Operation 8 notifies for any sub-code at byte 52 except 2, 3, 17, 19, 0x21
                    // and 0x82. Sub-code 0x14 notifies only when byte 56 is neither 0 nor 2; 0x84
                    // only when byte 56 is 0x11, 0x12 or 0x02; and 0x87 only when byte 56 is 4.
                    if (msg[52] != 2 && msg[52] != 3 && msg[52] != 17 && msg[52] != 19 && msg[52] != 0x21 && msg[52] != (byte) 0x82
                            && (msg[52] != 0x14 || (msg[56] != 0x00 && msg[56] != 0x02)) && !(msg[52] == (byte) 0x84 && msg[56] == 0x21)
                            && (msg[52] != (byte) 0x84 || msg[56] == 0x11 || msg[56] == 0x12 || msg[56] == 0x02)
                            && (msg[52] != (byte) 0x87 || msg[56] == 0x04)) {
                        rc = true;
                        oms.writeCChar(Code.MISCCMD_UPDATE);
                        oms.writeCChar(0); // reserved
                        oms.writeCChar(msg[52]);
                        oms.writeCChar(msg[56]);
                        // For sub-code 0x14 with byte 56 equal to 1 or 3, the 4-byte values at
                        // offsets 60 and 64 are carried; otherwise zeros are written.
                        if (msg[52] == 0x14 && (msg[56] == 1 || msg[56] == 3)) {
                            oms.writeCLong(Tool.getInt(msg, 60, 4));
                            oms.writeCLong(Tool.getInt(msg, 64, 4));
                        } else {
                            oms.writeCLong(0);
                            oms.writeCLong(0);
                        }
                    }
                    break;
                case 18:
                    rc = true;
                    oms.writeCChar(Code.CHANNEL_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCChar(msg[52]);
                    oms.writeCChar(msg[53]);
                    oms.writeCLong(0);
                    oms.writeCLong(0);
                    break;
                case 35:
                    // Operation 35 notifies only when the 2-byte field at 56 is nonzero.
                    if (Tool.getInt(msg, 56, 2) == 0)
                        break;
                    rc = true;
                    oms.writeCChar(Code.DISK_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCChar(msg[52]);
                    oms.writeCChar(msg[53]);
                    oms.writeCLong(0);
                    oms.writeCLong(0);
                    break;
                case 36:
                    // Operation 36 notifies when byte 56 is 0 or 5, or 9 with byte 58 in the
                    // listed set; bytes 56 and 58 are carried in the record.
                    if (msg[56] == 0 || msg[56] == 5 || (msg[56] == 9 && (msg[58] == 1 || msg[58] == 0x10 || msg[58] == 0x11 || msg[58] == 0x14 || msg[58] == 0x17))) {
                        rc = true;
                        oms.writeCChar(Code.DISK_UPDATE);
                        oms.writeCChar(0); // reserved
                        oms.writeCChar(msg[52]);
                        oms.writeCChar(msg[53]);
                        oms.writeCChar(msg[56]);
                        oms.writeCChar(msg[58]);
                        oms.writeCChar(0);
                        oms.writeCChar(0);
                        oms.writeCLong(0);
                    }
                    break;
                case 53:
                    rc = true;
                    oms.writeCChar(Code.DISK_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCChar(msg[52]);
                    oms.writeCChar(msg[53]);
                    oms.writeCLong(0);
                    oms.writeCLong(0);
                    break;
                case 82:
                case 83:
                    rc = true;
                    oms.writeCChar(Code.MAPPING_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCChar(msg[52]);
                    // Only the low four bits of byte 53 are kept.
                    oms.writeCChar((msg[53] & 0x0f));
                    oms.writeCChar(msg[54]);
                    oms.writeCChar(0);
                    oms.writeCInt(0);
                    oms.writeCLong(0);
                    break;
                case 99:
                case 100:
                case 101:
                case 102:
                    rc = true;
                    oms.writeCChar(Code.LDLV_UPDATE);
                    oms.writeCChar(0); // reserved
                    // Writes the 4-byte value at offset 52, followed by 2 here and by 0 for
                    // operations 51, 52 and 55.
                    oms.writeCLong(Tool.getLong(msg, 52, 4));
                    oms.writeCInt(2);
                    oms.writeCLong(0);
                    break;
                case 138:
                    rc = true;
                    oms.writeCChar(Code.STATISTICS_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCChar(msg[52]);
                    oms.writeCChar(msg[53]);
                    oms.writeCLong(0);
                    oms.writeCLong(0);
                    break;
                case 66:
                    rc = true;
                    oms.writeCChar(Code.PARTITION_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCLong(Tool.getLong(msg, 52, 4));
                    oms.writeCInt(0);
                    oms.writeCLong(0);
                    break;
                case 51:
                case 52:
                case 55:
                    rc = true;
                    oms.writeCChar(Code.LDLV_UPDATE);
                    oms.writeCChar(0); // reserved
                    oms.writeCLong(Tool.getLong(msg, 52, 4));
                    oms.writeCInt(0);
                    oms.writeCLong(0);
                    break;
                default:
                    // Unrecognized operations leave rc false, so no notification data is stored.
                    bs = null;
                    break;
            }
            // Appends the operation code after the case fields, plus byte 60 for operation 35 and
            // 0 for any other operation.
            if (out != null) {
                oms.writeCInt(op);
                if (op == 35)
                    oms.writeCInt(msg[60]);
                else
                    oms.writeCInt(0);
            }
            if (rc) {
                // The first 16 bytes of the stream become notifyUpdateData for run to broadcast.
                notifyUpdateData = new byte[16];
                System.arraycopy(bs.toByteArray(), 0, notifyUpdateData, 0, 16);
            }
        } catch (IOException e) {
            log.debug(e);
        }
        return rc;
    }

    /**
     * Decides which pass-through operations a guest lock may send; unlisted operations are
     * allowed. Guests are refused 6, 8, 18, 51, 52, 53, 55, 66, 82, 83 and 99 to 102. They may
     * send 2 and 35 only when the 2-byte field at offset 56 is zero.
     */
    private boolean isGuestPermit(byte[] msg) {
        boolean rc = true;
        int op = Tool.getInt(msg, 50, 2);
        switch (op) {
            case 2:
                if (Tool.getInt(msg, 56, 2) != 0)
                    rc = false;
                break;
            case 6:
                rc = false;
                break;
            case 8:
                rc = false;
                break;
            case 18:
                rc = false;
                break;
            case 35:
            case 53:
                // Operation 53 is always refused; 35 passes only when the field at 56 is zero.
                if (!(op == 35 && Tool.getInt(msg, 56, 2) == 0))
                    rc = false;
                break;
            case 51:
            case 52:
            case 55:
            case 99:
            case 100:
            case 101:
            case 102:
            case 66:
                rc = false;
                break;
            case 82:
            case 83:
                rc = false;
                break;
        }
        return rc;
    }

    /**
     * Reads part of an agent-side file named by the 12 bytes at offset 40. readFile reports the
     * number of bytes returned and the total file size through the one-element arrays.
     */
    private int handleReadFile() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isPWOK) {
            rc = Code.not_authenticated;
            return rc;
        }
        byte[] fileName = new byte[12];
        System.arraycopy(inMsg.msg, 40, fileName, 0, 12);
        int startPos = inMsg.getValue(4096);
        int[] dataLen = new int[1];
        long[] fileSize = new long[1];
        dataLen[0] = inMsg.getValue(8192);
        byte[] data = server.readFile(fileName, startPos, dataLen, fileSize);
        // A null result is reported as file_not_exist, whatever the cause.
        if (data == null) {
            rc = Code.file_not_exist;
            return rc;
        }
        outMsgBytes = MessageMgr.createReadFileMsg(inMsg, data, dataLen[0], fileSize[0]);
        return rc;
    }

    /**
     * Writes the data from offset 64 at the given start position; any non-ok result from writeFile
     * is reported as file_not_exist.
     */
    private int handleWriteFile() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isPWOK) {
            rc = Code.not_authenticated;
            return rc;
        }
        byte[] fileName = new byte[12];
        System.arraycopy(inMsg.msg, 40, fileName, 0, 12);

        int startPos = inMsg.getValue(4096);
        int dataLen = inMsg.getValue(8192);
        byte[] data = new byte[dataLen];
        System.arraycopy(inMsg.msg, 64, data, 0, data.length);

        rc = server.writeFile(fileName, startPos, dataLen, data);
        if (rc != Code.ok) {
            rc = Code.file_not_exist;
            return rc;
        }
        outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
        return rc;
    }

    /**
     * VDS clients read from the host-wide VDS event manager with serial 0. Other clients read from
     * the controller given by the serial number, whose event manager must exist and be active.
     */
    private int handleGetEvent() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (clientID == Code.VDS) {
            Index index = new Index(0);
            int outSize = inMsg.getValue(16);
            // The reply space minus an 8-byte header sets how many events fit. Example: an outSize
            // of 8 plus ten event lengths gives a count of 10.
            int count = (outSize - 8) / EvtMgr.AGENTEVTLEN;
            long sIndex = inMsg.getValueL(1024);
            byte[] events = server.agent.vdsEvtMgr.passEvents(sIndex, count, index);
            outMsgBytes = MessageMgr.createGetEventMsg(inMsg, events, index, 0);
        } else {
            int serialNum = inMsg.getValue(512);
            if (!server.isGoodDeviceId(serialNum)) {
                rc = Code.invalid_device_id;
                return rc;
            }
            Index index = new Index(0);
            int outSize = inMsg.getValue(16);
            int count = (outSize - 8) / EvtMgr.AGENTEVTLEN;
            long sIndex = inMsg.getValueL(1024);
            int controllerIndex = server.getControllerIndexBySn(serialNum);
            EvtMgr evtMgr = Agent.evtMgr[controllerIndex];
            // A missing or inactive event manager is reported as agent_busy rather than as an
            // invalid device.
            if (evtMgr == null || !Agent.active[controllerIndex]) {
                log.debug("sn:" + serialNum + " EvtMgr not ready");
                rc = Code.agent_busy;
                return rc;
            }
            // passEvents also receives the protocol version negotiated at login.
            byte[] events = evtMgr.passEvents(sIndex, count, index, proMaj, proMin);
            outMsgBytes = MessageMgr.createGetEventMsg(inMsg, events, index, serialNum);
        }
        return rc;
    }

    /**
     * Only NPC clients may acknowledge. The index must lie between this session's last
     * acknowledgement and the controller's current event index, both inclusive.
     */
    private int handleNotificationAck() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }

        if (clientID != Code.NPC) {
            rc = Code.invalid_client;
            return rc;
        }

        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        if (evtMgr == null) {
            log.debug("agent_not_in_active_mode 3");
            rc = Code.agent_not_in_active_mode;
            return rc;
        }
        int controllerIndex = server.getControllerIndexBySn(serialNum);
        long npcIndex = inMsg.getValueL(16384);
        // Example: with a previous ack of 100 and agentIndex 150, 120 is stored, while 90 or 160
        // returns invalid_data. So acknowledgements never move backwards.
        if (npcIndex > evtMgr.agentIndex || npcIndex < ackIndex[controllerIndex]) {
            rc = Code.invalid_data;
            return rc;
        }
        ackIndex[controllerIndex] = npcIndex;
        outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg, ackIndex[controllerIndex], serialNum);
        return rc;
    }

    /**
     * Subscribes this session to events and replies with the current indexes. VDS clients register
     * for serial 0, serial -1 means every alive controller, and any other serial means one
     * controller.
     */
    private int handleRegister() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (clientID == Code.VDS) {
            // The VDS reply puts 0 in the acknowledgement and serial fields.
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg, server.agent.vdsEvtMgr.agentIndex, 0L,
                    server.agent.vdsEvtMgr.agentSIndex, server.agent.vdsEvtMgr.agentLogIndex, 0);
            server.registerEvents(this, 0);
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (serialNum == -1) {
            Vector indexs = new Vector();
            int[] aliveIndex = Agent.getAliveControllerIndex();
            for (int i = 0; i < aliveIndex.length; i++) {
                // Each 24-byte record holds serial, agentIndex, this session's ack, agentSIndex
                // and agentLogIndex at offsets 0, 4, 8, 12 and 16; the last 4 bytes stay zero.
                byte[] index = new byte[24];
                EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
                server.registerEvents(this, evtMgr.serialNum);
                Tool.setValue(index, evtMgr.serialNum, 0, 4);
                Tool.setValue(index, evtMgr.agentIndex, 4, 4);
                Tool.setValue(index, ackIndex[aliveIndex[i]], 8, 4);
                Tool.setValue(index, evtMgr.agentSIndex, 12, 4);
                Tool.setValue(index, evtMgr.agentLogIndex, 16, 4);
                indexs.addElement(index);
            }
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg, indexs);
        } else {
            if (!server.isGoodDeviceId(serialNum)) {
                rc = Code.invalid_device_id;
                return rc;
            }
            EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
            int controllerIndex = server.getControllerIndexBySn(serialNum);
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg, evtMgr.agentIndex, ackIndex[controllerIndex],
                    evtMgr.agentSIndex, evtMgr.agentLogIndex, serialNum);
            server.registerEvents(this, serialNum);
        }
        return rc;
    }

    /**
     * Registers for every alive controller and ignores any serial number in the packet.
     */
    private int handleNewRegister() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        Vector indexs = new Vector();
        int[] aliveIndex = Agent.getAliveControllerIndex();
        for (int i = 0; i < aliveIndex.length; i++) {
            // The 12-byte record puts the ack at offset 4 and agentIndex at offset 8, the reverse
            // of the order in handleRegister.
            byte[] index = new byte[12];
            EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
            server.registerEvents(this, evtMgr.serialNum);
            Tool.setValue(index, evtMgr.serialNum, 0, 4);
            Tool.setValue(index, ackIndex[aliveIndex[i]], 4, 4);
            Tool.setValue(index, evtMgr.agentIndex, 8, 4);
            indexs.addElement(index);
        }
        outMsgBytes = MessageMgr.createNewRegisterMsg(inMsg, indexs);
        return rc;
    }

    /**
     * Unregisters every alive controller and lists their serials as 4-byte records.
     */
    private int handleNewUnRegister() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        Vector indexs = new Vector();
        int[] aliveIndex = Agent.getAliveControllerIndex();
        for (int i = 0; i < aliveIndex.length; i++) {
            byte[] index = new byte[4];
            EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
            server.unRegisterEvents(this, evtMgr.serialNum);
            Tool.setValue(index, evtMgr.serialNum, 0, 4);
            indexs.addElement(index);
        }
        outMsgBytes = MessageMgr.createNewUnRegisterMsg(inMsg, indexs);
        return rc;
    }

    /**
     * Serial -1 unregisters every alive controller; any other serial is validated and only that
     * controller is dropped. The single-serial reply is built before the unregister call.
     */
    private int handleUnRegister() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (serialNum == -1) {
            Vector indexs = new Vector();
            int[] aliveIndex = Agent.getAliveControllerIndex();
            for (int i = 0; i < aliveIndex.length; i++) {
                byte[] index = new byte[4];
                EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
                server.unRegisterEvents(this, evtMgr.serialNum);
                Tool.setValue(index, evtMgr.serialNum, 0, 4);
                indexs.addElement(index);
            }
            outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, indexs);
        } else {
            if (!server.isGoodDeviceId(serialNum)) {
                rc = Code.invalid_device_id;
                return rc;
            }
            outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, serialNum);
            server.unRegisterEvents(this, serialNum);
        }
        return rc;
    }

    /**
     * Returns the same index reply as a single-controller Register, without subscribing.
     */
    private int handleGetEventIdx() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        int controllerIndex = server.getControllerIndexBySn(serialNum);
        EvtMgr evtMgr = Agent.evtMgr[controllerIndex];
        if (evtMgr == null || !Agent.active[controllerIndex]) {
            rc = Code.agent_busy;
            return rc;
        }
        outMsgBytes = MessageMgr.createRegisterMsg(inMsg, evtMgr.agentIndex, ackIndex[controllerIndex],
                evtMgr.agentSIndex, evtMgr.agentLogIndex, serialNum);
        return rc;
    }

    /**
     * Clears the controller log up to sIndex after a password check. sIndex 0 is always accepted;
     * otherwise it must lie strictly between agentLogIndex and agentIndex. Example: with
     * agentLogIndex 50 and agentIndex 200, only values 51 to 199 pass.
     */
    private int handleClearLog() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
            rc = Code.invalid_device_id;
            return rc;
        }
        if (!isPWOK) {
            rc = Code.not_authenticated;
            return rc;
        }
        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        long sIndex = inMsg.getValueL(1024);
        if (sIndex != 0 && (sIndex <= evtMgr.agentLogIndex || sIndex >= evtMgr.agentIndex)) {
            rc = Code.invalid_data;
            return rc;
        }
        evtMgr.clearLog(sIndex);
        outMsgBytes = MessageMgr.createClearLogMsg(inMsg, evtMgr.agentIndex, sIndex, serialNum);
        return rc;
    }

    /**
     * Records exit (1) or reset (2) and sets shutdown, so run replies, finishes the packets of the
     * current read and then carries out the operation. Any other code resets shutdownop to 0 and
     * is rejected.
     */
    private int handleResetShutdown() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        shutdownop = Tool.getInt(inMsg.msg, 40, 2);
        if (shutdownop != 1 && shutdownop != 2) {
            shutdownop = 0;
            rc = Code.invalid_command;
            return rc;
        }
        shutdown = true;
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Bit 0 of byte 40 sets the SSL property.
     */
    private int handleSSL() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, (Tool.getInt(inMsg.msg, 40, 1) & 1) == 1);
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * The 2-byte value at offset 40 becomes the default port property.
     */
    private int handlePort() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, Tool.getInt(inMsg.msg, 40, 2));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Builds a dotted IPv4 string from bytes 40 to 43, where & 0xff maps signed bytes to 0 to 255,
     * so -1 prints as 255. The port comes from offset 44.
     */
    private int handleAutoDiscovery() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        byte[] ip = new byte[4];
        String ips = "";
        System.arraycopy(inMsg.msg, 40, ip, 0, 4);
        for (int i = 0; i < 4; i++) {
            ips += Integer.toString(ip[i] & 0xff);
            if (i < 3)
                ips += ".";
        }
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ips);
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, Tool.getInt(inMsg.msg, 44, 2));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Serial 0 sets the default pull period. Any other serial sets that controller's period, and a
     * value of 0 there restores the current default from the property.
     */
    private int handlePullPeriod() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        int serialNum = inMsg.getValue(512);
        int pull = Tool.getInt(inMsg.msg, 44, 2);
        if (serialNum != 0) {
            if (!server.isGoodDeviceId(serialNum)) {
                rc = Code.invalid_device_id;
                return rc;
            }
            EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
            if (pull == 0)
                evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
            else
                evtMgr.pullPeriod = pull;
        } else
            AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME, pull);
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * The reply is built from all event managers and the count of alive controllers.
     */
    private int handleGetConfigInfor() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg, Agent.evtMgr, Agent.getAliveCountOfController());
        return rc;
    }

    /**
     * Fills the device cache on first use, then looks up the device by the path, id and lun in
     * bytes 40 to 42; an unknown device gives invalid_data.
     */
    private int handleGetHostDeviceInfor() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (scsiDevices.size() == 0)
            getHostSCSIDeviceList();
        int path = Tool.getInt(inMsg.msg, 40, 1);
        int id = Tool.getInt(inMsg.msg, 41, 1);
        int lun = Tool.getInt(inMsg.msg, 42, 1);
        SCSIDevice dev = null;
        if ((dev = getHostSCSIDevice(path, id, lun)) == null) {
            rc = Code.invalid_data;
            return rc;
        }
        outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg, dev);
        return rc;
    }

    /**
     * Appends to the cache without clearing it, so callers clear the cache first when refreshing.
     */
    public void getHostSCSIDeviceList() {
        scsiDevices.addAll(server.getHostSCSIDevice());
    }

    /**
     * Linear search that returns the first match, or null.
     */
    public SCSIDevice getHostSCSIDevice(int path, int id, int lun) {
        SCSIDevice rc = null;
        Iterator i = scsiDevices.iterator();
        while (i.hasNext()) {
            SCSIDevice dev = (SCSIDevice) i.next();
            if (dev.path == path && dev.id == id && dev.lun == lun) {
                rc = dev;
                break;
            }
        }
        return rc;
    }

    /**
     * Rebuilds the cache on every call, so later device-info lookups use the new list.
     */
    private int handleGetHostDeviceList() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        scsiDevices.clear();
        getHostSCSIDeviceList();
        outMsgBytes = MessageMgr.createAgentGetHostDeviceList(inMsg, scsiDevices);
        return rc;
    }

    /**
     * Saves all agent settings from one packet: the SSL bit at 40, the port at 42, the
     * auto-discovery IP at 44 to 47 and its port at 48, and the pull time at 50.
     */
    private int handleSaveConfigInfor() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        if (!isAgentAuthenticate) {
            rc = Code.agent_not_authenticated;
            return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, (Tool.getInt(inMsg.msg, 40, 1) & 1) == 1);
        AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, Tool.getInt(inMsg.msg, 42, 2));
        byte[] ip = new byte[4];
        String ips = "";
        System.arraycopy(inMsg.msg, 44, ip, 0, 4);
        for (int i = 0; i < 4; i++) {
            ips += Integer.toString(ip[i] & 0xff);
            if (i < 3)
                ips += ".";
        }
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ips);
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, Tool.getInt(inMsg.msg, 48, 2));
        AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME, Tool.getInt(inMsg.msg, 50, 2));
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * Authenticates a proxy by RSA. Byte 40 gives the key length and the key bytes start at 44;
     * they are reversed before BigInteger reads them big-endian. The decrypted value must equal
     * the peer's 4 address bytes as read by Tool.getLong.
     */
    private int handleProxyKeyAuthenticate() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        byte[] key = new byte[Tool.getInt(inMsg.msg, 40, 1)];
        System.arraycopy(inMsg.msg, 44, key, 0, key.length);
        java.math.BigInteger deckey = server.rsa.decrypt(new java.math.BigInteger(Tool.reverse(key)));
        byte[] ip = so.getInetAddress().getAddress();

        java.math.BigInteger value = new java.math.BigInteger(String.valueOf(Tool.getLong(ip, 0, 4)));
        if (!deckey.equals(value)) {
            rc = Code.password_mismatch;
            // A failed attempt also revokes any earlier agent authentication in this session.
            isAgentAuthenticate = false;
            return rc;
        }
        isAgentAuthenticate = true;
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
        return rc;
    }

    /**
     * The directory path length is the 2-byte field at 40, the type is byte 42 and the path bytes
     * start at 44. A null reply from MessageMgr becomes invalid_data.
     */
    private int handleGetHostDirView() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        int dirlen = Tool.getInt(inMsg.msg, 40, 2);
        int type = Tool.getInt(inMsg.msg, 42, 1);
        String dir = new String(Tool.getByte(inMsg.msg, 44, dirlen));
        outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg, dir, type);
        if (outMsgBytes == null)
            rc = Code.invalid_data;
        return rc;
    }

    /**
     * A null reply from MessageMgr becomes invalid_data.
     */
    private int handleGetHostName() {
        int rc = Code.ok;
        if (!isLogin) {
            rc = Code.not_logged_in;
            return rc;
        }
        outMsgBytes = MessageMgr.createAgentGetHostName(inMsg);
        if (outMsgBytes == null)
            rc = Code.invalid_data;
        return rc;
    }

    /**
     * Accepts the command with Code.ok but builds no reply, so run answers with a status-only
     * message.
     */
    private int handleEonPathCmd() {
        int rc = Code.ok;
        return rc;
    }

    /**
     * True unless byte 4 is 0xff.
     */
    private boolean isGoodStatus(byte[] buf) {
        return (buf[4] & 0xff) != 255;
    }

    /**
     * The host address and remote port form the ip:port holder string that every lock handler and
     * releaseLocker compare against.
     */
    private void setClientIP() {
        clientIP = so.getInetAddress().getHostAddress();
        clientPort = so.getPort();
    }

    /**
     * Removes every lock held by this session, matched by holder string. Removal goes through the
     * map's values view, so the map entries themselves are deleted, and the loop holds the Locker
     * monitor.
     */
    private void releaseLocker() {
        Collection ips = server.Locker.values();
        synchronized (server.Locker) {
            for (Iterator i = ips.iterator(); i.hasNext();) {
                if ((clientIP + ":" + clientPort).equals(i.next())) {
                    i.remove();
                }
            }
        }
    }
}
