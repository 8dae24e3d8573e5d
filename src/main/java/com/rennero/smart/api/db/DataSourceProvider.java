package com.rennero.smart.api.db;

import com.rennero.smart.api.multitenant.Tenant;

import java.sql.Connection;
import java.sql.SQLException;

public interface DataSourceProvider {

  /**
   * Get DB connection from tenant info.
   * The connection must be closed by caller.
   *
   * @param tenant the tenant
   * @return the connection
   * @throws SQLException the sQL exception
   */
  Connection getConnection(Tenant tenant) throws SQLException;

  /**
   * Get DB connection from tenant info and meta.
   *
   * @param tenant the tenant
   * @param dbName the database name
   * @return the connection. Connection must be closed by caller.
   * @throws SQLException the sQL exception
   */
  Connection getConnection(Tenant tenant, String dbName) throws SQLException;

}
