/*
 * Opens a JDBC connection to one of several database types and runs statements that suspend and
 * resume writes. The type, server, port, database name and credentials are set through a
 * constructor and setDbConfig, or all at once by connect with arguments. connect reports failure
 * as -1 instead of throwing; suspendDb and resumeDb need the Statement a successful connect leaves
 * in stmt.
 */
package QuadeFen;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.sybase.jdbc3.jdbc.SybDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleDriver;

import org.gjt.mm.mysql.Driver;

import sun.jdbc.odbc.JdbcOdbcDriver;

public class Database {
	public static int DB_ODBC = 0;
	public static int DB_ORACLE = 1;
	public static int DB_MS_SQL = 2;
	public static int DB_MYSQL = 3;
	public static int DB_SYBASE = 4;
	public static int DB_DB2 = 5;
	public static int DB_POSTGRESQL = 6;
	
	Connection connection = null;
	public Statement stmt = null;
	/**
	 * sId fills the database-name slot of every URL and of the DB2 and MS SQL statements; it
	 * starts as "orcl" until setDbConfig replaces it.
	 */
	String url, serverName, sId="orcl", userName, password;
	int port,dbType;
	
	/**
	 * Sets the type and a default port for it; ODBC and PostgreSQL leave port at 0.
	 */
	public Database(int dbType) {
		this.setDbPort(dbType);
	}
	
	/**
	 * Uses the given port as is, with no default lookup.
	 */
	public Database(int dbType, int port) {
		this.dbType = dbType;
		this.port = port;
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
	
	public void setDbConfig(int dbType, String svrIp, int portNumber, String sid, 
					String usrName, String pw) {
		this.dbType = dbType;
		this.serverName = svrIp;
		this.port = portNumber;
		this.sId = sid;
		this.userName = usrName;
		this.password = pw;
	}
	
	public int connect() {
		try {
			// Any statement and connection left from an earlier call are closed first, so a
			// reconnect does not keep them open.
			try{
				if(stmt!=null)
					stmt.close();
			}catch(Exception x) {}
			try{
				if(connection!=null)
					connection.close();
			}catch(Exception x) {}
			stmt = null;
			if(dbType==DB_ODBC) {
				DriverManager.registerDriver(new JdbcOdbcDriver());
				url = "jdbc:odbc:" + serverName;
			}
			else if(dbType==DB_ORACLE) {
				DriverManager.registerDriver(new OracleDriver());
				url = "jdbc:oracle:thin:@" + serverName + ":" + port + ":" + sId;
			}			
			else if(dbType==DB_MS_SQL) {
				DriverManager.registerDriver(new SQLServerDriver());
				url = "jdbc:sqlserver://" + serverName + ":" + port + ";databaseName=" + sId;			
			}
			else if(dbType==DB_MYSQL) {
				DriverManager.registerDriver(new Driver());
				url = "jdbc:mysql://" + serverName + ":" + port + "/" + sId;				
			}
			else if(dbType==DB_SYBASE) {
				DriverManager.registerDriver(new SybDriver());
				url = "jdbc:sybase:Tds:" + serverName + ":" + port + "/" + sId;				
			}
			else if(dbType==DB_DB2) {
				DriverManager.registerDriver(new com.ibm.db2.jcc.DB2Driver());
				url = "jdbc:db2://" + serverName + ":" + port + "/" + sId;				
			} else if (dbType == DB_POSTGRESQL) {
				DriverManager.registerDriver(new org.postgresql.Driver());
				url = "jdbc:postgresql://" + serverName + "/" + sId;
			}
			connection = DriverManager.getConnection(url, userName, password);
			stmt = connection.createStatement();
			return 0;
		}catch(SQLException e) {
			e.printStackTrace();
			stmt = null;
			return -1;
		}		
	}
	
	public int connect(int dbType, String svrIp, int portNumber, String sid, 
			String usrName, String pw) {
		setDbConfig(dbType, svrIp, portNumber, sid, usrName, pw);
		return connect();
	}
	
	/**
	 * Closes only the connection, not stmt; an error, or a null connection before any connect, is
	 * ignored.
	 */
	public void disconnect(){
		try{
			connection.close();
		}catch(Exception x){}
	}
	
	/**
	 * Types other than Oracle, MySQL, DB2 and MS SQL run nothing and return normally, unlike
	 * DBSetting which throws.
	 */
	public void suspendDb() throws Exception {
		if(dbType==DB_ORACLE)
			stmt.executeQuery("ALTER SYSTEM SUSPEND");
		else if(dbType==DB_MYSQL)
			stmt.executeQuery("FLUSH TABLES WITH READ LOCK");
		else if(dbType==DB_DB2) {
			stmt.executeQuery("set write suspend for " + sId);
		} else if (dbType == DB_MS_SQL) {
			stmt.executeQuery("ALTER DATABASE " + sId + " SET READ_ONLY");
		}
	}
	
	public void resumeDb() throws Exception {
		if(dbType==DB_ORACLE)
			stmt.executeQuery("ALTER SYSTEM RESUME");
		else if(dbType==DB_MYSQL)
			stmt.executeQuery("UNLOCK TABLES");
		else if(dbType==DB_DB2) {
			stmt.executeQuery("set write resume for " + sId);
		} else if (dbType == DB_MS_SQL) {
			stmt.executeQuery("ALTER DATABASE " + sId + " SET READ_WRITE");
		}
	}
}
