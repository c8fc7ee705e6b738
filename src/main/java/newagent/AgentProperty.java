/*
 * Keeps the agent's settings in a static table of name/value rows, indexed by the int constants,
 * and mirrors it to cfg/agent.ini as a java.util.Properties file. The constructor creates the cfg
 * directory. It writes defaults when the file is new or its first line is not the header;
 * otherwise it loads the file and copies the loaded values into the table. setValue changes only
 * the static table, and finish writes it back to the file.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class AgentProperty extends Properties{
	/**
	 * Each constant is a row index into values and must match the row order.
	 */
	static int AGENT_DEFAULTPORT = 0;
	static int AGENT_AUTOLISTENPORT = 1;
	static int AGENT_AUTOLISTENIP = 2;
	static int AGENT_SSLENABLE = 3;
	static int AGENT_DEFAULTEVTPULLTIME = 4;
	static int AGENT_PASSWD = 5;
	static int ENABLE_LOG = 6;
	static int AGENT_SSL_DEFAULTPORT = 7;
	static int AGENT_UDP_LISTEN_DEFAULTPORT = 8;
	static int AGENT_UDP_SEND_DEFAULTPORT = 9;
	static int AGENT_EVTREG_KEY = 10;
	static int MPIO_HOSTPORT = 11;
	String header = "Agent Configuration Table";
	/**
	 * Static, so values set through restore or setValue outlive each AgentProperty instance,
	 * including across Agent.reset.
	 */
	static String[][] values={
		{"AGENT_DEFAULTPORT","58632"},
		{"AGENT_AUTOLISTENPORT","58631"},
		{"AGENT_AUTOLISTENIP","224.224.224.224"},
		{"AGENT_SSLENABLE","false"},
		{"AGENT_DEFAULTEVTPULLTIME","5"},
		{"AGENT_PASSWD","root"},
		{"ENABLE_LOG","false"},
		{"AGENT_SSL_DEFAULTPORT","58630"},
		{"AGENT_UDP_LISTEN_DEFAULTPORT","58640"},
		{"AGENT_UDP_SEND_DEFAULTPORT","58641"},
		{"AGENT_EVTREG_KEY","RAID Agent Log"},
		{"MPIO_HOSTPORT","58670"}
	};
	/**
	 * Resolved against the working directory.
	 */
	final String fileName = "cfg"+File.separator+"agent.ini";
	BufferedInputStream in;

	public AgentProperty(){
		File f = new File(fileName);
		String parent = f.getParent();
		if(!(new File(parent)).exists()) (new File(parent)).mkdirs();
		try{
			// Short-circuit: the header is checked only when the file already existed.
			if(f.createNewFile() || !isHeaderOk(f)){
				createFile(f);
			}else{
				in = new BufferedInputStream(new FileInputStream(fileName));
				load(in);
				restore();
				in.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public boolean isHeaderOk(File f){
		boolean rc = false;
		try{
			BufferedReader read = new BufferedReader(new FileReader(f));
			String line = read.readLine();
			// store writes its comment argument as "#" plus header on the first line, which is
			// what this matches.
			if(line!=null && line.equals("#"+header)){
				rc = true;
			}
			read.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return rc;
	}

	public void createFile(File f){
		try{
			FileOutputStream out = new FileOutputStream(f);
			for(int i=0; i<values.length; i++){
				// Copies every row into the Properties map, so the stored file always holds all
				// twelve keys.
				setProperty(values[i][0],values[i][1]);
			}
			store(out,header);
			out.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public void restore(){
	    for(int i=0; i<values.length; i++){
	      // Keys absent from the file keep their current table value; keys in the file but not in
	      // the table are not copied.
	      if(getProperty(values[i][0])!=null) values[i][1] = getProperty(values[i][0]);
	    }
	}

	public void finish(){
		createFile(new File(fileName));
	}

	public static String getValue(int i){
		return values[i][1];
	}

	public static void setValue(int i,int v){
		values[i][1] = String.valueOf(v);
	}

	public static void setValue(int i,boolean v){
		values[i][1] = String.valueOf(v);
	}

	public static void setValue(int i,String v){
		values[i][1] = v;
	}
}
