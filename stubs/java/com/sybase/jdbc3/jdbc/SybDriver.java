/*
 * STAND-IN for the Sybase jConnect driver, which no registry serves. A URL
 * jdbc:sybase:Tds:host:port/db is handed on to the jTDS driver as jdbc:jtds:sybase://host:port/db.
 */
package com.sybase.jdbc3.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {
	static final String PREFIX = "jdbc:sybase:Tds:";
	final Driver jtds = new net.sourceforge.jtds.jdbc.Driver();

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return jtds.connect("jdbc:jtds:sybase://" + url.substring(PREFIX.length()), info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/**
	 * This stub always returns an empty array, whatever the URL, whereas jConnect describes its
	 * connection properties here.
	 */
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
