package newagent;

import java.io.InputStream;

public class AgentService {
	public static void main(String[] args){
		InputStream is;
		int len;
		byte[] buffer = new byte[512];
		try{
			// Starts the agent as a child process and echoes its standard output until the stream
			// ends, then destroys the process; its error output goes to this service's own.
			Process p = new ProcessBuilder("javaw", "-cp", "NewAgent.jar", "newagent.Agent")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			is = p.getInputStream();
			while( (len = is.read( buffer, 0, 512 )) >= 0 ){
				System.out.println( new String( buffer, 0, len ) );
			}
			p.destroy();
		}catch(Exception fs){
			fs.printStackTrace();
		}


	}
}
