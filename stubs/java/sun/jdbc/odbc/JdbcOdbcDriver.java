/*
 * STAND-IN for the JDBC-ODBC bridge, which no JDK has shipped since Java 8. A URL jdbc:odbc:NAME
 * is looked up in the data-source file odbc.ini in the working folder, whose lines read
 * NAME=<JDBC URL of a served driver>; the connection is handed on to that driver.
 */
package sun.jdbc.odbc;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {
	static final String PREFIX = "jdbc:odbc:";
	static final String DATA_SOURCES = "odbc.ini";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String name = url.substring(PREFIX.length());
		Properties sources = new Properties();
		try (FileInputStream in = new FileInputStream(DATA_SOURCES)) {
			sources.load(in);
		} catch (IOException e) {
			throw new SQLException("data-source file " + DATA_SOURCES + " not readable", e);
		}
		String target = sources.getProperty(name);
		if (target == null)
			throw new SQLException("data source " + name + " not found in " + DATA_SOURCES);
		return DriverManager.getConnection(target.trim(), info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
