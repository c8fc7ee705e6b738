/*
 * Shows a Windows tray icon whose right-click menu offers Information, Configure, Reset and Exit.
 * init gives up with a console message if the native tray support or agent.ico fails to load. Exit
 * and Reset both stop the ControllerMgr's event managers, notify clients with reset code 1 or 2,
 * and close connections before calling Agent.exit or Agent.reset. The mouse callbacks do nothing.
 */
package newagent;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AgentTray implements SystemTrayIconListener {
  /**
   * At most one window of each kind is kept; opening another disposes the previous one.
   */
  InforFrame inforF;
  ConfigureFrame configF;
  Agent agent;
  public AgentTray(Agent a) {
    agent = a;
  }
  public void mouseClickedLeftButton(Point location, SystemTrayIconManager source) {
  }
  public void mouseClickedRightButton(Point location, SystemTrayIconManager source) {
  }

  public void mouseLeftDoubleClicked(Point location, SystemTrayIconManager source) {
  }
  public void mouseRightDoubleClicked(Point location, SystemTrayIconManager source) {
  }

  public void init() {
    if(!SystemTrayIconManager.initializeSystemDependent()){
      System.out.println("SysTray DLL error");
      return;
    }

    JPopupMenu jPopupMenu1 = new JPopupMenu();
    JMenuItem jMenuItemExit = new JMenuItem();
    JMenuItem jMenuItemReset = new JMenuItem();
    JMenuItem jMenuItemConfigure = new JMenuItem();
    JMenuItem jMenuItemInfor = new JMenuItem();
    jMenuItemReset.setText("Reset");
    jMenuItemConfigure.setText("Configure");
    jMenuItemInfor.setText("Information");
    jMenuItemExit.setText("Exit");
    jPopupMenu1.add(jMenuItemInfor);
    jPopupMenu1.add(jMenuItemConfigure);
    jPopupMenu1.add(jMenuItemReset);
    jPopupMenu1.add(jMenuItemExit);

    int icon = SystemTrayIconManager.loadImage("agent.ico");
    if(icon==-1){
      System.out.println("image load error");
      return;
    }
    final SystemTrayIconManager trayMgr = new SystemTrayIconManager(icon,"RAID Agent Tool");
    trayMgr.addSystemTrayIconListener(this);

		jMenuItemExit.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
      // The icon is hidden first because agent.exit ends the JVM.
      trayMgr.setVisible(false);
      agent.conMgr.stopAllEvtMgr();
      agent.conMgr.notifyReset(1);
      agent.conMgr.closeAllConnection();
      agent.exit();
		}});
		jMenuItemReset.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
      // Reset replaces conMgr, so open windows, including any ConfigureFrame holding the old
      // manager, are closed.
      if(inforF!=null) inforF.dispose();
      if(configF!=null) configF.dispose();
      agent.conMgr.stopAllEvtMgr();
      agent.conMgr.notifyReset(2);
      agent.conMgr.closeAllConnection();
      agent.reset();
		}});
		jMenuItemInfor.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) {
      if(inforF!=null) inforF.dispose();
      inforF = new InforFrame();
		}});
		jMenuItemConfigure.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) {
      if(configF!=null) configF.dispose();
      // Takes conMgr as it is at click time, so it uses the manager created by the latest init.
      configF = new ConfigureFrame(agent.conMgr);
		}});

    trayMgr.setRightClickView(jPopupMenu1);
    trayMgr.setVisible(true);
  }
}
