package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ForeignKey;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.querygenerator.AbstractQueryGenerator;
import com.rennero.smart.api.querygenerator.QueryGenerationException;
import com.rennero.smart.api.querygenerator.QueryGenerator;
import com.rennero.smart.api.querygenerator.QueryGeneratorFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * DataAccessor provides CRUD operations on DB.
 */
public class DataAccessor {

  /** The Constant logger. */
  private static final Logger logger = Logger.getLogger("DataAccessor.class");
    
  /** The segment. */
  private final transient Segment segment;

  /** The query generator. */
  private final transient QueryGenerator queryGenerator;

  /** The connection. */
  private final transient Connection connection;

  /** The mode. */
  private final transient String mode;
  
  /** The statements. */
  private final transient Map<String, NamedPreparedStatement> statements 
      = new HashMap<String, NamedPreparedStatement>();
  
  /** The key generators. */
  private final transient Map<String, KeyGenerator> keyGenerators = new HashMap<String, KeyGenerator>();

  /**
   * Instantiates a new data accessor.
   *
   * @param segment the segment
   * @param connection the connection
   */
  public DataAccessor(Segment segment, Connection connection) {

    this.segment = segment;
    this.connection = connection;
    this.mode = "CREATE";
        
    this.queryGenerator  = QueryGeneratorFactory.getQueryGenerator(DBUtils.getDatabaseType(connection));
  }

  /**
   * Instantiates a new data accessor.
   *
   * @param segment the segment
   * @param connection the connection
   * @param mode the mode
   */
  public DataAccessor(Segment segment, Connection connection, String mode) {

    this.segment = segment;
    this.connection = connection;
    this.mode = mode;

    this.queryGenerator  = QueryGeneratorFactory.getQueryGenerator(DBUtils.getDatabaseType(connection));
  }
 
  /**
   * Gets the count results.
   *
   * @param searches the searches
   * @return the count
   * @throws DataAccessException the data access exception
   */
  public int getCount(List <Search> searches) throws DataAccessException {

    NamedPreparedStatement statement = null;
    ResultSet resultSet = null;
    int rowCount = 0;

    try {
      String sql = queryGenerator.getCountQuery(segment, searches);
      statement = new NamedPreparedStatement(this.connection, sql);
      resultSet = DBUtils.executeQuery(statement, searches);
      if (resultSet.next()) {
        rowCount = resultSet.getInt(AbstractQueryGenerator.ROW_COUNT);
      }
    } catch(QueryGenerationException e) {
      throw new DataAccessException("Get count Query generation Failed for segment "
          + segment.getName(), e);
    } catch(SQLException e) {
      throw new DataAccessException("Exception occurred while generating executing get count query"
          , DBUtils.getAPIErrorCode(e), e);
    } finally {
      DBUtils.closeResultSet(resultSet);  
      DBUtils.closeStatement(statement);  
    }
    return rowCount;
  }
  
  /**
   * Check the given record exists in db.
   *
   * @param id the id
   * @return true, if successful
   * @throws DataAccessException the data access exception
   */
  public boolean recordExists(String id) throws DataAccessException {
    
    NamedPreparedStatement statement;
    ResultSet resultSet = null;
    
    try {
      String cacheKey = DBUtils.getCacheKey(segment.getName(), "CHECK_EXISTS");
      statement = getStatement(cacheKey);
      if (statement == null) {
        String sql = queryGenerator.getRecordExistsQuery(segment);
        statement = cacheStatement(cacheKey, sql, mode);
      }
      statement.prepare();
      statement.setObject(segment.getIdColumnName(), id);
      resultSet = statement.executeQuery();
      return resultSet.next();
    } catch (QueryGenerationException e) {
      throw new DataAccessException("Record Exist query generation Failed for segment " + segment.getName(), e);
    } catch (SQLException e) {
      throw new DataAccessException("Exception occurred while executing record exists query", DBUtils.getAPIErrorCode(e), e);
    } finally {
      DBUtils.closeResultSet(resultSet);
    }
  }

  /**
   * Find all.
   *
   * @param columns the columns
   * @param searches the searches
   * @param sort the sort
   * @param page the page number
   * @param perPage the number of rows a page
   * @return the result set. Caller should close the resultset.
   * @throws DataAccessException the data access exception
   */
  public ResultSet findAll(String[] columns, List<Search> searches, String sort, int page, int perPage) 
      throws DataAccessException {

    NamedPreparedStatement statement;
    try {
      String sql = queryGenerator.getSelectQuery(segment, columns, searches, sort, page, perPage);
      String cacheKey = DBUtils.getCacheKey(segment.getName(), RequestData.MODES.READ.toString() + sql);
      statement = getStatement(cacheKey);
      if (statement == null) {
        logger.log(Level.INFO, "Query : " + sql);
        statement = cacheStatement(cacheKey, sql, mode);
      }
      return DBUtils.executeQuery(statement, searches);
    } catch (QueryGenerationException e) {
      throw new DataAccessException("FindAll query generation Failed for segment "
          + segment.getName(), e);
    } catch (SQLException e) {
      throw new DataAccessException("Exception occurred while executing find all query"
          , DBUtils.getAPIErrorCode(e), e);
    }
  }
  
  /**
   * Find all(child segments)
   *
   * @param parentSegment the parent segment
   * @param parentRS the parent rs
   * @return the result set. Caller should close the resultset.
   * @throws DataAccessException the data access exception
   */
  public ResultSet findAll(Segment parentSegment, ResultSet parentRS) throws DataAccessException {
    return findAll(parentSegment, parentRS, null);
  }
  
  /**
   * Find all(child segments)
   *
   * @param parentSegment the parent segment
   * @param parentRS the parent rs
   * @param aliasColumns the alias columns
   * @return the result set. Caller should close the resultset.
   * @throws DataAccessException the data access exception
   */
  public ResultSet findAll(Segment parentSegment, ResultSet parentRS, String[] aliasColumns) throws DataAccessException {

    NamedPreparedStatement statement;
    String cacheKey = DBUtils.getCacheKey(segment.getName(), RequestData.MODES.READ.toString());
    try {
      Map<String, Object> fkValues = getAssociationValues(parentSegment, segment, parentRS);
      statement = getStatement(cacheKey);
      if (statement == null) {
        String sql = queryGenerator.getSelectQuery(segment, 
            parentSegment.getAssociation(segment.getName()), aliasColumns);
        statement = cacheStatement(cacheKey, sql, mode);
        logger.log(Level.INFO, "Sub-segment Query : " + sql);
      }
      return DBUtils.executeQuery(statement, fkValues);
    } catch (QueryGenerationException e) {
      throw new DataAccessException("FindAll (child) query generation Failed for segment "
          + segment.getName(), e);
    } catch (SQLException e) {
      throw new DataAccessException("Exception occurred while executing find all (child) query"
          , DBUtils.getAPIErrorCode(e), e);
    } 
  }

  /**
   * Creates the record.
   *
   * @param record the record
   * @return the data access result
   * @throws DataAccessException the data access exception
   * @throws InvalidRequestDataException the invalid request data exception
   */
  public DataAccessResult create(Map<String, Object> record) throws DataAccessException, InvalidRequestDataException {
    return create(record, null, null);
  }
  
  /**
   * Creates the.
   *
   * @param record the record
   * @param association the association
   * @param fkValues the fk values from parent segment.
   * @return the data access result
   * @throws DataAccessException the data access exception
   * @throws InvalidRequestDataException the invalid request data exception
   */
  public DataAccessResult create(Map<String, Object> record, Association association, Map<String, Object> fkValues) 
          throws DataAccessException, InvalidRequestDataException {
   
    List<String> uniqueKeys = new ArrayList<String>();
    
    try {
      String[] attributeNames = record.keySet().toArray(new String[record.size()]);
      Attribute[] attributes = segment.getAttributesForCreate(attributeNames);
      
      for (Attribute attr : attributes) {
        if(!attr.getAllowDuplicate()) {
          uniqueKeys.add(attr.getName());
        }
      }
      
      String cacheKey = DBUtils.getCacheKey(segment.getName(), RequestData.MODES.CREATE.toString() + Arrays.toString(attributeNames));
      NamedPreparedStatement statement = getStatement(cacheKey);
      if (statement == null) {
        String sql = queryGenerator.getInsertQuery(segment, attributes, association);
        statement = cacheStatement(cacheKey, sql, RequestData.MODES.CREATE.toString());
      }
      
      Map<String, Long> autoGeneratedKeys = generateAutoKeys(record);
      long rowsAffected = DBUtils.execute(statement, attributes, record, fkValues, autoGeneratedKeys, segment.getIdAttribute(), RequestData.MODES.CREATE);
      Long id = segment.getIdAttribute().getAutoKeyGenerator() == null ? getGeneratedKey(statement) : autoGeneratedKeys.get(segment.getIdAttribute().getName());
      return new DataAccessResult(id, rowsAffected);
    
    } catch (ModelDefinitionException e) {
      throw new DataAccessException("ModelDefinitionException occurred on create method for segment "  + segment.getName() 
          ,e);
    } catch (QueryGenerationException e) {
      throw new DataAccessException("Insert query generation failed for segment " + segment.getName(), e);
    } catch (SQLException e) {
      handleUpdateFailure(e,uniqueKeys,record);
    }
    
    return null;
  }

  /**
   * Created the records.
   *
   * @param records
   *          the records
   * @return the result
   * @throws DataAccessException
   *           the data access exception
   * @throws InvalidRequestDataException the invalid request data exception
   */
  public List<DataAccessResult> create(List<Map<String, Object>> records, Association association,
          Map<String, Object> fkValues) throws DataAccessException, InvalidRequestDataException {
      List<DataAccessResult> results = new ArrayList<DataAccessResult>();
      for (Map record : records) {
          results.add(create(record, association, fkValues));
      }
      return results;
  }

  /**
   * Updates the record.
   *
   * @param record the record
   * @return the data access result
   * @throws DataAccessException the data access exception
   * @throws InvalidRequestDataException the invalid request data exception
   */
  public DataAccessResult update(Map<String, Object> record) throws DataAccessException, InvalidRequestDataException {
    
    List<String> uniqueKeys = new ArrayList<String>();
    
    try {
      String[] attributeNames = record.keySet().toArray(new String[record.size()]);
      Attribute[] attributes = segment.getAttributesForUpdate(attributeNames);
      
      for (Attribute attr : attributes) {
        if(!attr.getAllowDuplicate()) {
          uniqueKeys.add(attr.getName());
        }
      }
      
      String cacheKey = DBUtils.getCacheKey(segment.getName() , RequestData.MODES.UPDATE.toString() + Arrays.toString(attributeNames));
      NamedPreparedStatement statement = getStatement(cacheKey);
      if (statement == null) {
        String sql = queryGenerator.getUpdateQuery(segment, attributes);
        statement = cacheStatement(cacheKey, sql, RequestData.MODES.UPDATE.toString());
      }
      Attribute idAttribute = segment.getIdAttribute();
      long rowsAffected = DBUtils.execute(statement, attributes, record, null, null, idAttribute, RequestData.MODES.UPDATE);
      return new DataAccessResult(record.get(idAttribute.getName()).toString(), rowsAffected);

    } catch (ModelDefinitionException e) {
      throw new DataAccessException("Could not get attributes for segment "+ segment.getName(), e);
    } catch (QueryGenerationException e) {
      throw new DataAccessException("Update query generation failed for segment " + segment.getName(), e);
    } catch (SQLException e) {
      handleUpdateFailure(e,uniqueKeys,record);
    }
    return null;
  }

  /**
   * Deletes the record with the id the record holds.
   *
   * @param record the record
   * @return the data access result
   * @throws DataAccessException the data access exception
   */
  public DataAccessResult delete(Map<String, Object> record) throws DataAccessException {
    
    try {
      String cacheKey = DBUtils.getCacheKey(segment.getName(), RequestData.MODES.DELETE.toString());
      NamedPreparedStatement statement = getStatement(cacheKey);
      if (statement == null) {
        String sql = queryGenerator.getDeleteQuery(segment, null);
        statement = cacheStatement(cacheKey, sql, RequestData.MODES.DELETE.toString());
      }
      Attribute idAttribute = segment.getIdAttribute();
      long rowsAffected = DBUtils.execute(statement, null, record, null, null, idAttribute, RequestData.MODES.DELETE);
      return new DataAccessResult(record.get(idAttribute.getName()).toString(), rowsAffected);

    } catch (QueryGenerationException e) {
      throw new DataAccessException("Delete query generation failed for segment " + segment.getName(), e);
    } catch (SQLException e) {
      throw new DataAccessException("Exception occurred while executing delete query", DBUtils.getAPIErrorCode(e), e);
    }
  }

  /**
   * Reports unique attributes whose values appear in the SQL error as duplicates,
   * otherwise rethrows the failure as a data access exception.
   */
  private static void handleUpdateFailure (SQLException e, List<String> uniqueKeys, Map<String, Object> record) throws DataAccessException, InvalidRequestDataException {
    List<String> duplicateattrs = new ArrayList<String>();
    
    for(String attribute : uniqueKeys) {
      if (record.get(attribute) != null && e.getMessage() != null && e.getMessage().contains((record.get(attribute).toString()))) {
        duplicateattrs.add(attribute);
      }
    }
    
    if(duplicateattrs.isEmpty()) {
      throw new DataAccessException("Exception occurred while executing update query", DBUtils.getAPIErrorCode(e), e);
    } else {
      throw new InvalidRequestDataException(DBUtils.getAPIErrorCode(e), "", StringUtils.join(duplicateattrs.toArray(), ",") + " already exist");
    }
  }

  /**
   * Sync the records with db. if primary key present then updates the record else inserts
   *
   * @param records
   *          the records
   * @return the results
   * @throws DataAccessException
   *           the data access exception
   * @throws InvalidRequestDataException the invalid request data exception
   */
  public List<DataAccessResult> update(List<Map<String, Object>> records,
          Association association, Map<String, Object> fkValues)
          throws DataAccessException, InvalidRequestDataException {

      List<DataAccessResult> results = new ArrayList<DataAccessResult>(records.size());

      for (Map record : records) {
          boolean idAvailable = record.get(this.segment.getIdAttributeName()) != null;
          if (idAvailable) {
            results.add(update(record));
          } else {
            results.add(create(record, association, fkValues));
          }
      }

      return results;
  }

  /**
   * Generate auto keys.
   *
   * @param record the record
   * @return the map
   * @throws SQLException 
   */
  private Map<String, Long> generateAutoKeys(Map<String, Object> record) throws SQLException {
    
    Map<String, Long> autoKeys = new HashMap<String, Long>();
    
    if (segment.hasAutoKeyGenerators()) {
      for (Attribute attr : segment.getAttributesWithKeyGenerators()) {
       
        String key = segment.getName() + "." + attr.getName();
        
        KeyGenerator keyGenerator = keyGenerators.get(key);
        if (keyGenerator == null) {
          keyGenerator = KeyGeneratorFactory.getKeyGenerator(attr.getAutoKeyGenerator().getName());
          keyGenerators.put(key, keyGenerator);
        }
        long newKey = keyGenerator.generateKey(connection, attr, record, 1);
        autoKeys.put(attr.getName(), newKey);
      }
    }
    return autoKeys;
  }

  /**
   * Gets the auto generated key
   * 
   * @param statement Use the same statement that was used for the create.
   * @return the generated key
   * @throws SQLException the SQL exception
   */
  private static Long getGeneratedKey(NamedPreparedStatement statement) throws SQLException {
    
    ResultSet rsKey = null;
    Long id = 0L;
    
    try {
      rsKey = statement.getGeneratedKeys();
      if (rsKey.next()) {
        id = rsKey.getLong(1);
      }
    } finally {
      DBUtils.closeResultSet(rsKey);
    }
    return id;
  }

  /**
   * Gets the association values.
   *
   * @param parentSegment the parent segment
   * @param childSegment the child segment
   * @param parentRS the parent RS
   * @return the association values
   * @throws DataAccessException the data access exception
   */
  private Map<String, Object> getAssociationValues(Segment parentSegment, Segment childSegment, ResultSet parentRS) 
      throws DataAccessException {
   
    try {
      Association association = parentSegment.getAssociation(childSegment.getName());

      if (association != null) {
        List<ForeignKey> fkeys = association.getForeignKeys();
        
        if (fkeys != null && !fkeys.isEmpty()) {
          Map<String, Object> fkValues = new HashMap<String, Object>();
          for (ForeignKey fkey : fkeys) {
            String refKey = fkey.getRefKey();
            Attribute refAttrib = parentSegment.getAttributeByColumnName(refKey);
            if (refAttrib != null) {
              fkValues.put(fkey.getFk(), parentRS.getObject(refAttrib.getName()));
            } else {
              throw new DataAccessException("Null or empty attribute found for reference key "+ fkey.getRefKey());
            }
          }
          return fkValues;
        } else {
          throw new DataAccessException("Null or empty foreign keys found for segment "+ this.segment.getName());
        }
      } else {
        throw new DataAccessException("Null association found for parent :" + parentSegment.getName() 
            + " and child " +  childSegment.getName());
      }
    } catch (SQLException e) {
      throw new DataAccessException("Exception occurred while getting association data from model", DBUtils.getAPIErrorCode(e), e);
    }
  }
    
  /**
   * Gets the statement.
   *
   * @param cacheKey the cache key
   * @return the statement
   */
  private NamedPreparedStatement getStatement(String cacheKey) {
    return statements.get(cacheKey);
  }

  /**
   * Cache statement.
   *
   * @param cacheKey the cache key
   * @param sql the sql
   * @param mode the mode
   * @return the named prepared statement
   */
  private NamedPreparedStatement cacheStatement(String cacheKey, String sql, String mode) {
    NamedPreparedStatement statement = new NamedPreparedStatement(connection, sql, mode);
    statements.put(cacheKey, statement);
    return statement;
  }

  /**
   * Close cached statements and Key generators used.
   */
  public void close() {
    
    for (Map.Entry<String, NamedPreparedStatement> entry: statements.entrySet()) {
      DBUtils.closeStatement(entry.getValue());
    }
    
    for (Map.Entry<String, KeyGenerator> entry: keyGenerators.entrySet()) {
      entry.getValue().close();
    }
    
  }
  
}
