package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Attribute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface KeyGenerator {

  /**
   * Gets the new instance.
   *
   * @return the new instance
   */
  KeyGenerator getNewInstance();

  /**
   * Generate keys.
   *
   * @param connection the connection
   * @param attributes the attributes
   * @param attrMap the record
   * @param increment the increment
   * @return the map
   * @throws SQLException the sQL exception
   */
  Map<String, Long> generateKeys(Connection connection, Attribute[] attributes,
      Map<String, Object> attrMap, int increment)
      throws SQLException;

  /**
   * Generate key.
   *
   * @param connection the connection
   * @param attribute the attribute
   * @param record the record
   * @param increment the increment
   * @return the long
   * @throws SQLException the sQL exception
   */
  long generateKey(Connection connection, Attribute attribute,
      Map<String, Object> record, int increment)
      throws SQLException;

  /**
   * Close.
   */
  void close();
}
