/*
 * Stand-in for DatabaseUtil of the maker's shared library, which is not to be had. It runs a query
 * on a connection of its own (ConnectionUtil.getConnection) and closes result set, statement and
 * connection together.
 */
package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DatabaseUtil {

	private static final Logger logger = Logger.getLogger("DatabaseUtil.class");

	private DatabaseUtil() {
	}

	/**
	 * The caller's second argument names one of the maker's connection pools; this stand-in has
	 * one connection source, so it is not used.
	 */
	public static ResultSet getResultSet(String query, int pool) throws SQLException {
		Connection connection = ConnectionUtil.getConnection();
		try {
			return connection.createStatement().executeQuery(query);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
	}

	public static void closeResultSet(ResultSet resultSet) {
		if (resultSet == null) {
			return;
		}
		try {
			Statement statement = resultSet.getStatement();
			Connection connection = statement.getConnection();
			resultSet.close();
			statement.close();
			connection.close();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Exception while closing result set", e);
		}
	}
}
