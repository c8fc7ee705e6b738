/*
 * Holds the connection settings for one database of several types, opens a JDBC connection from
 * them and runs statements that suspend and resume writes. toByte writes a setting as one record:
 * a fixed 40-byte little-endian header, then the raw string bytes. The read2Objs methods parse a
 * run of such records from a file or byte array back into a list of settings. connect must run
 * before suspendDb or resumeDb, because both use the Statement it creates. The header and string
 * lengths are byte counts in the platform charset on both sides.
 */
package QuadeFen;

import com.ibm.db2.jcc.DB2Driver;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.sybase.jdbc3.jdbc.SybDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleDriver;

import org.gjt.mm.mysql.Driver;

import sun.jdbc.odbc.JdbcOdbcDriver;

import tool.LittleEndianDataInputStream;
import tool.LittleEndianDataOutputStream;

public class DBSetting {
	public static final int DB_ODBC = 0;
	public static final int DB_ORACLE = 1;
	public static final int DB_MS_SQL = 2;
	public static final int DB_MYSQL = 3;
	public static final int DB_SYBASE = 4;
	public static final int DB_DB2 = 5;
	public static final int DB_POSTGRESQL = 6;
	
	/**
	 * Marker written at the start of every record; read2obj stops at the first record whose first
	 * 16 bits differ from it.
	 */
	static final int HEAD = 0xdaad;
	Connection connection = null;
	public Statement stmt = null;
	
	/**
	 * suspend and resume hold optional custom SQL; when null or empty, suspendDb and resumeDb fall
	 * back to a built-in statement per database type.
	 */
	public String serverName, dbName, userName, password, suspend, resume;
	public int port, dbType;
	/**
	 * Only stored, serialized and compared in equals; no statement uses it.
	 */
	public long volId;
	
	public DBSetting(int dbType, String svrIp, int portNumber, String dbName, 
					String usrName, String pw, long volId, String suspend, String resume) {
		this.dbType = dbType;
		this.serverName = svrIp;
		this.port = portNumber;
		this.dbName = dbName;
		this.userName = usrName;
		this.password = pw;
		this.volId = volId;
		this.suspend = suspend;
		this.resume = resume;
		// A port of 0 means "use the default": setDbPort picks one by type, and ODBC and
		// PostgreSQL stay at 0.
		if(portNumber==0)
			this.setDbPort(dbType);
	}
	
	void setDbPort(int dbType) {
		this.dbType = dbType;
		if(dbType==DB_ORACLE)
			port = 1521;
		else if(dbType==DB_MS_SQL)
			port = 1433;
		else if(dbType==DB_MYSQL)
			port = 3306;
		else if(dbType==DB_SYBASE)
			port = 2638;
		else if(dbType==DB_DB2)
			port = 6789;
	}
	
	/**
	 * Registers the driver for dbType, builds that driver's URL form and keeps both the Connection
	 * and one shared Statement in fields for later calls.
	 */
	public void connect() throws Exception {
		String url=null;
		if(dbType==DB_ODBC) {
			DriverManager.registerDriver(new JdbcOdbcDriver());
			url = "jdbc:odbc:" + serverName;
		}
		else if(dbType==DB_ORACLE) {
			DriverManager.registerDriver(new OracleDriver());
			url = "jdbc:oracle:thin:@" + serverName + ":" + port + ":" + dbName;
		}			
		else if(dbType==DB_MS_SQL) {
			DriverManager.registerDriver(new SQLServerDriver());
			url = "jdbc:sqlserver://" + serverName + ":" + port + ";databaseName=" + dbName;			
		}
		else if(dbType==DB_MYSQL) {
			DriverManager.registerDriver(new Driver());
			url = "jdbc:mysql://" + serverName + ":" + port + "/" + dbName;				
		}
		else if(dbType==DB_SYBASE) {
			DriverManager.registerDriver(new SybDriver());
			url = "jdbc:sybase:Tds:" + serverName + ":" + port + "/" + dbName;				
		}
		else if(dbType==DB_DB2) {
			DriverManager.registerDriver(new DB2Driver());
			url = "jdbc:db2://" + serverName + ":" + port + "/" + dbName;				
		} else if (dbType == DB_POSTGRESQL) {
			DriverManager.registerDriver(new org.postgresql.Driver());
			// Unlike the other network types, the PostgreSQL URL carries no port, so the driver's
			// own default is used.
			url = "jdbc:postgresql://" + serverName + "/" + dbName;
		}
		connection = DriverManager.getConnection(url, userName, password);
		stmt = connection.createStatement();
	}
	
	/**
	 * Each close has its own try, so a failure or a null field in the first does not skip the
	 * second.
	 */
	public void disconnect(){
		try{
			stmt.close();
		}catch(Exception x){}
		try{
			connection.close();
		}catch(Exception x){}
	}
	
	public void suspendDb() throws Exception {
		String str = suspend;
		// An empty or null custom statement selects the default; for example, MS SQL with dbName
		// "sales" runs "ALTER DATABASE sales SET READ_ONLY".
		if(str==null || str.length()==0) {
			switch (dbType) {
				case DB_ORACLE:
					str="ALTER SYSTEM SUSPEND";
					break;
				case DB_MS_SQL:
					str = "ALTER DATABASE " + dbName + " SET READ_ONLY";
					break;
				case DB_MYSQL:
					str="FLUSH TABLES WITH READ LOCK";
					break;
				case DB_DB2:
					str = "set write suspend for database";
					break;
				default:
					// ODBC, Sybase and PostgreSQL have no default, so they need a custom statement
					// or this throws.
					throw new SQLException("No DB suspend statement");
			}
		}
		stmt.executeQuery(str);
	}
	
	public void resumeDb() throws Exception {
		String str = resume;
		if(str==null || str.length()==0) {
			switch (dbType) {
			case DB_ORACLE:
				str="ALTER SYSTEM RESUME";
				break;
			case DB_MS_SQL:
				str = "ALTER DATABASE " + dbName + " SET READ_WRITE";
				break;
			case DB_MYSQL:
				str="UNLOCK TABLES";
				break;
			case DB_DB2:
				str="set write resume for database";
				break;
			default:
				throw new SQLException("No DB resume statement");
			}
		}
		stmt.executeQuery(str);
	}
	
	public byte[] toByte() throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bs);
		// Lengths are byte counts from getBytes with the platform charset, not character counts;
		// read2obj decodes with the same default charset.
		int serverName_len = serverName==null? 0 : serverName.getBytes().length;
		int userName_len = userName==null? 0 : userName.getBytes().length;
		int password_len = password==null? 0 : password.getBytes().length;
		int dbName_len = dbName==null? 0 : dbName.getBytes().length;
		int suspend_len = suspend==null? 0 : suspend.getBytes().length;
		int resume_len = resume==null? 0 : resume.getBytes().length;
				
		// 40-byte header (length and offset of each string, port, volId), then the string data
		out.writeShort((short)HEAD); //2
		out.writeShort((short)dbType); //2
		out.writeShort((short)serverName_len); //2
		out.writeShort((short)(40)); //2
		out.writeInt(port); //2+2=4
		out.writeShort((short)userName_len); //2
		// Offsets count from the record start; with serverName "db1" (3 bytes) and userName "sa"
		// (2 bytes), userName sits at 43 and password at 45.
		out.writeShort((short)(40+serverName_len)); //2
		out.writeShort((short)password_len); //2
		out.writeShort((short)(40+serverName_len+userName_len)); //2
		out.writeShort((short)dbName_len); //2
		out.writeShort((short)(40+serverName_len+userName_len+password_len)); //2
		out.writeLong(volId); //8
		out.writeShort((short)suspend_len); //2
		out.writeShort((short)(40+serverName_len+userName_len+password_len+dbName_len)); //2
		out.writeShort((short)resume_len); //2
		out.writeShort((short)(40+serverName_len+userName_len+password_len+dbName_len+suspend_len)); //2
		
		// Strings are written in the same order the offsets assume, so a reader can consume them
		// one after another.
		if(serverName_len!=0)
			out.write(serverName.getBytes());
		if(userName_len!=0)
			out.write(userName.getBytes());
		if(password_len!=0)
			out.write(password.getBytes());
		if(dbName_len!=0)
			out.write(dbName.getBytes());
		if(suspend_len!=0)
			out.write(suspend.getBytes());
		if(resume_len!=0)
			out.write(resume.getBytes());
		return bs.toByteArray();
	}
	
	/**
	 * Any IOException, including the end-of-file at the end of the last record, is swallowed, and
	 * the records parsed up to that point are returned.
	 */
	public static ArrayList read2Objs(String fileName) {
		ArrayList rc = new ArrayList();
		try (LittleEndianDataInputStream in = 
				new LittleEndianDataInputStream(new FileInputStream(fileName))) {
			read2obj(rc, in);
		}catch(IOException x) {} 
		return rc;
	}
	
	public static ArrayList read2Objs(byte[] data) {
		ArrayList rc = new ArrayList();
		try {
			LittleEndianDataInputStream in = 
				new LittleEndianDataInputStream(new ByteArrayInputStream(data));
			read2obj(rc, in);
		}catch(IOException x) {} 
		return rc;
	}
	
	/**
	 * Parses from offset to the end of data; an offset past data.length makes the length negative.
	 */
	public static ArrayList read2Objs(byte[] data, int offset) {
		ArrayList rc = new ArrayList();
		try {
			LittleEndianDataInputStream in = 
				new LittleEndianDataInputStream(new ByteArrayInputStream(data, offset, data.length-offset));
			read2obj(rc, in);
		}catch(IOException x) {} 
		return rc;
	}
	
	/**
	 * Reads records one after another until the marker does not match or reading throws; the
	 * stored offsets are read but skipped, since the strings directly follow the header.
	 */
	private static void read2obj(ArrayList rc, DataInput in) throws IOException {
		while(true) {			
			int dbType,serverName_len,userName_len,password_len,dbName_len,suspend_len,resume_len;
			String serverName=null,userName=null,password=null,dbName=null,mountPath=null,suspend=null,resume=null;
			int port,head;
			long volId;
			
			head = in.readShort()&0xffff;
			if(head!=DBSetting.HEAD) break;
			// Values are read as signed shorts, so a stored length above 32767 comes back negative
			// and its string is not read.
			dbType = in.readShort();
			serverName_len = in.readShort();
			in.readShort(); //serverName offset
			
			port = in.readInt();
			userName_len = in.readShort();
			in.readShort(); //userName offset
			
			password_len = in.readShort();
			in.readShort(); //password offset
			
			dbName_len = in.readShort();
			in.readShort(); //dbName offset
			
			volId = in.readLong();				
			
			suspend_len = in.readShort();
			in.readShort(); //suspend offset	
			
			resume_len =in.readShort();
			in.readShort(); //resume offset
			
			if(serverName_len>0)  {
				byte [] bb = new byte[serverName_len];				
				in.readFully(bb);
				serverName = new String(bb);
			}
			if(userName_len>0)  {
				byte [] bb = new byte[userName_len];				
				in.readFully(bb);
				userName = new String(bb);
			}
			if(password_len>0)  {
				byte [] bb = new byte[password_len];				
				in.readFully(bb);
				password = new String(bb);
			}
			if(dbName_len>0)  {
				byte [] bb = new byte[dbName_len];				
				in.readFully(bb);
				dbName = new String(bb);
			}
			if(suspend_len>0)  {
				byte [] bb = new byte[suspend_len];				
				in.readFully(bb);
				suspend = new String(bb);
			}
			if(resume_len>0)  {
				byte [] bb = new byte[resume_len];				
				in.readFully(bb);
				resume = new String(bb);
			}
			// A stored port of 0 again triggers the default port in the constructor.
			DBSetting set = new DBSetting(dbType, serverName,port,dbName,userName,
					password,volId,suspend,resume);
			// A record is added only after all its strings are read, so a record cut short by end
			// of input is dropped.
			rc.add(set);
		}
	}
	
	/**
	 * Two settings are equal when serverName, port, dbName (both null counts as equal) and volId
	 * match; type, credentials and custom statements are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof DBSetting) {
			DBSetting d2=(DBSetting)o;
			if(serverName.equals(d2.serverName) && port==d2.port && 
				(dbName==null && d2.dbName==null ||
						dbName!=null && d2.dbName!=null && dbName.equals(d2.dbName))  && 
				volId==d2.volId) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Runs a MySQL suspend, holds it for two seconds and then resumes; port 0 selects the default
	 * MySQL port.
	 */
	public static void main(String s[]) {
		try {
			DBSetting db=new DBSetting(DB_MYSQL, s.length > 0 ? s[0] : "192.168.199.221", 0, "test", "scott", "PASSWORD", 305419896, null, null);
			db.connect();
			db.suspendDb();
			System.out.println("synccc");
			Thread.sleep(2000);
			db.resumeDb();
			db.disconnect();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
