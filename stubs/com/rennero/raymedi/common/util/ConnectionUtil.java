/*
 * Stand-in for ConnectionUtil of the maker's shared library, which is not to be had. It opens JDBC
 * connections from the settings servquick.jdbcUrl, servquick.dbUser and servquick.dbPassword, and
 * looks up JNDI data sources. databaseType comes from servquick.databaseType (0 for MySQL/MariaDB).
 */
package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public final class ConnectionUtil {

	public static int databaseType = Integer.parseInt(SetupConfig.get("servquick.databaseType", "0"));

	private ConnectionUtil() {
	}

	public static Connection getConnection() throws SQLException {
		return getConnectionByURL(SetupConfig.get("servquick.jdbcUrl", "jdbc:mysql://localhost:3306/servquick"),
				SetupConfig.get("servquick.dbUser", "servquick"), SetupConfig.get("servquick.dbPassword", "servquick"));
	}

	public static Connection getConnection(String dbName) throws SQLException {
		Connection connection = getConnection();
		if (dbName != null && !dbName.isEmpty()) {
			connection.setCatalog(dbName);
		}
		return connection;
	}

	public static Connection getConnectionByURL(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public static DataSource getDataSource(InitialContext context, String jndiName) throws NamingException {
		return (DataSource) context.lookup("java:comp/env/" + jndiName);
	}
}
