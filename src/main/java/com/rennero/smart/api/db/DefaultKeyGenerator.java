/*
 * Hands out numeric keys from a counter row in a database table: it bumps the counter column by
 * the increment with an UPDATE filtered by the generator's conditions, then reads the column back
 * with a SELECT using the same conditions. Both statements are built on the first call and kept in
 * fields, so an instance stays bound to the first table, key column, condition names and increment
 * it saw until close releases them.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.AutoKeyGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class DefaultKeyGenerator implements KeyGenerator {
  
  /** The Constant logger. */
  private static final Logger logger = Logger.getLogger("DefaultKeyGenerator.class");
  
  /** The update statement. */
  private transient NamedPreparedStatement updateStatement;
  
  /** The select statement. */
  private transient NamedPreparedStatement selectStatement;
  
  /**
   * Returns a fresh instance with no cached statements; KeyGeneratorFactory relies on this to give
   * each caller its own statements.
   */
  @Override
  public KeyGenerator getNewInstance() {
    return new DefaultKeyGenerator();
  }

  /**
   * Builds a map from attribute name to new key; if one attribute fails, the exception propagates
   * after its generator is closed and the keys gathered so far are lost.
   */
  @Override
  public Map<String, Long> generateKeys(Connection connection,
      Attribute[] attributes, Map<String, Object> conditions, int increment)
      throws SQLException {
    Map<String, Long> keys = new HashMap<String, Long>(attributes.length);
    for (Attribute attr : attributes) {
      // a generator of its own for each attribute, as its statements are built for one table and key field
      KeyGenerator keyGenerator = getNewInstance();
      try {
        keys.put(attr.getName(), keyGenerator.generateKey(connection, attr, conditions, increment));
      } finally {
        keyGenerator.close();
      }
    }
    return keys;
  }

  @Override
  public long generateKey(Connection connection, Attribute attribute,
      Map<String, Object> attrMap, int increment) throws SQLException {
    // The conditions come from the record via the attribute's generator settings, so they select
    // which counter row is bumped.
    AutoKeyGenerator keyGenerator = attribute.getAutoKeyGenerator();
    String table = keyGenerator.getTable();
    String keyName = keyGenerator.getKeyField();
    Map<String, Object> conditions = keyGenerator.getConditions(attrMap);
    return fetchNextKey(connection, table, keyName, increment, conditions);
  }

  /**
   * Builds the where clause.
   *
   * @param conditions the conditions
   * @return the string
   */
  private static String buildWhereClause(Map<String, Object> conditions) {
    // Each condition name serves as both column and parameter name, e.g. keys tenant_id and type
    // give " WHERE tenant_id = :tenant_id AND type = :type", in the map's iteration order.
    List<String> searchFragments = new ArrayList<String>();
    for (String cond : conditions.keySet()) {
      searchFragments.add(cond + " = :" + cond);
    }
    StringBuilder whereClause = new StringBuilder(" WHERE ");
    whereClause.append(StringUtils.join(searchFragments.toArray(), " AND "));
    return whereClause.toString();
  }

  /**
   * Updates key and returns the new key generated in database.
   *
   * @param connection the connection
   * @param table the table
   * @param keyName the key name
   * @param increment the increment
   * @param conditions the conditions
   * @return the long
   * @throws SQLException the sQL exception
   */
  private long fetchNextKey(Connection connection, String table, String keyName,
      int increment, Map<String, Object> conditions) throws SQLException {
    
    ResultSet rs = null;
    long key = -1;

    try {

      if (updateStatement == null) {
        StringBuilder updateSql = new StringBuilder(100);
        // The increment is written into the SQL text, so later calls reuse the first call's
        // increment; with key field next_id and increment 1 this reads "UPDATE t SET next_id =
        // next_id +1  WHERE ...".
        updateSql.append("UPDATE ")
            .append(table).append(" SET ")
            .append(keyName).append(" = ")
            .append(keyName).append(" +")
            .append(increment).append(" ")
            .append(buildWhereClause(conditions));

        updateStatement = new NamedPreparedStatement(connection,
            updateSql.toString());
      }

      if (selectStatement == null) {
        StringBuilder selectSql = new StringBuilder(100);
        selectSql.append("SELECT ")
            .append(keyName)
            .append(" FROM ")
            .append(table)
            .append(buildWhereClause(conditions));

        selectStatement = new NamedPreparedStatement(connection, selectSql.toString());
      }
      
      logger.log(Level.INFO, " Update Statement " + updateStatement.getParsedQuery());
      
      // The UPDATE runs before the SELECT, so the value read is the counter after incrementing: a
      // stored 41 with increment 1 yields 42.
      updateStatement.prepare();
      updateStatement.setObjects(conditions);
      updateStatement.executeUpdate();

      selectStatement.prepare();
      selectStatement.setObjects(conditions);
      rs = DBUtils.getResultSet(selectStatement);
      // With no matching row the key stays -1.
      if (rs.next()) {
        key = rs.getLong(1);
      }
      return key;
    } finally {
      // Only the result set is closed here; both statements stay open for reuse until close is
      // called.
      DBUtils.closeResultSet(rs);
    }
  }

  @Override
  public void close() {
    DBUtils.closeStatement(selectStatement);
    DBUtils.closeStatement(updateStatement);
  }

}
