/*
 * Supplies JDBC connections by passing each call on to ConnectionUtil, ignoring the tenant
 * argument; any exception from that lookup, checked or unchecked, is rethrown wrapped in an
 * SQLException.
 */
package com.rennero.smart.api.db;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.multitenant.Tenant;

import java.sql.Connection;
import java.sql.SQLException;

public class DefaultDataSource implements DataSourceProvider {

  @Override
  public Connection getConnection(Tenant tenant) throws SQLException {
    try {
      return ConnectionUtil.getConnection();
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }

  @Override
  public Connection getConnection(Tenant tenant, String dbName)
      throws SQLException {
    try {
      // The database name goes straight through; here too the tenant plays no part.
      return ConnectionUtil.getConnection(dbName);
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }
}
