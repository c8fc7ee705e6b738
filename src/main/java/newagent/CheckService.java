/*
 * Runs a background thread that checks a file named ".1" in the working directory every three
 * seconds. When the file's first line equals "kill yourself", ignoring case, it shuts the agent
 * down. A file left over from before is deleted when the thread starts.
 */
package newagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CheckService extends Thread{
  Agent agent;
  public CheckService(Agent a){
    agent = a;
  }
  // Polls the ".1" file; "kill yourself" in its first line shuts the agent down
  public void run(){
    try{
      File f = new File(".1");
      f.delete();
    }catch(Exception e){
    }
    System.out.println("Start check service");
    while(true){
      try{
        File f;
        if((f=new File(".1")).exists()){
          BufferedReader in = new BufferedReader(new FileReader(f));
          String key = in.readLine();
          in.close();
          // An empty file gives a null key, which does not match.
          if("kill yourself".equalsIgnoreCase(key)){
            agent.conMgr.notifyReset(1);
            agent.conMgr.stopAllEvtMgr();
            agent.conMgr.closeAllConnection();
            agent.exit();
            f.delete();
          }
        }
      }catch(Exception e){
      }
      try{
        Thread.currentThread().sleep(3000);
      }catch(Exception e){
        // Interrupting the thread during its sleep ends the loop.
        if(e instanceof InterruptedException){
          System.out.println("Stop check service");
          break;
        }
      }
    }
  }
}
