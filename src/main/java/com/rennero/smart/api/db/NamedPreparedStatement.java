/*
 * Wraps a JDBC PreparedStatement so SQL can name its parameters as ":name" instead of using
 * positional "?" marks. The constructor parses the query once, turning each named parameter into
 * "?" and recording every 1-based position where each name occurs. prepare must run before any
 * setter or execute call, because the underlying statement stays null until then; close or reset
 * discards it. Each setter binds one value to all positions of its name, binding SQL NULL for a
 * null value and doing nothing for a name the query lacks. The access mode decides between a
 * scrollable, updatable read statement and one prepared with a generated-keys flag.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.RequestData.MODES;
import com.rennero.smart.api.metamodel.Search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class NamedPreparedStatement
{
    private PreparedStatement statement;
    /**
     * Maps each parameter name to its JDBC positions; a repeated name gets several, e.g. "a = :id
     * OR b = :id" gives id -> [1, 2].
     */
    private final Map<String, List<Integer>> paramIndexes = new HashMap<String, List<Integer>>();
    private final String parsedQuery;
    private Connection connection;
    /**
     * Null when the two-argument constructor is used, which makes reset take the generated-keys
     * branch.
     */
    private String accessMode;
    /**
     * Stored by prepare before reset runs, so reset prepares with the flag passed to the latest
     * prepare call.
     */
    private int generatedKeysFlag;
    
    /**
     * Creates a NamedPreparedStatement by parsing the query. The statement
     * itself is prepared later by {@link #prepare(int)}.
     * @param connection the database connection
     * @param query the parameterized query
     */
    public NamedPreparedStatement(final Connection connection, final String query)
    {
    	// Parse the query and extract the named parameters
        parsedQuery = parse(query, paramIndexes);
        this.connection = connection;
    }
    
    public NamedPreparedStatement(final Connection connection, final String query, final String accessMode)
    {
    	// Parse the query and extract the named parameters
        parsedQuery = parse(query, paramIndexes);
        this.connection = connection;
        this.accessMode = accessMode;
    }
    
     /**
     * Parses a query with named parameters. The parameter-index mappings are
     * put into the map, and the parsed query is returned.
     * @param query query to parse
     * @param paramMap map to hold parameter-index mappings
     * @return the parsed query
     */
    public static String parse(String query, final Map<String, List<Integer>> paramMap)        
    {
        int length = query.length();        
        StringBuilder parsedQuery = new StringBuilder(length);        
        boolean inSingleQuote = false;        
        boolean inDoubleQuote = false;        
        // JDBC parameter positions are 1-based, so the first "?" gets index 1.
        int index = 1;        
        
        for (int i = 0; i < length; i++)        
        {            
        	char c = query.charAt(i);            
        	// Characters inside single or double quotes are copied unchanged, so a colon within a
        	// string literal such as 'a:b' is never taken as a parameter.
        	if (inSingleQuote)            
        	{               
        		if (c == '\'') {                   
        			inSingleQuote = false;                
        		}            
        	} else if (inDoubleQuote)            
        	{                
        		if (c == '"'){                    
        			inDoubleQuote = false;                
        		}            
        	} else            
        	{                
        		if (c == '\'')                
        		{                    
        			inSingleQuote = true;                
        		}                
        		else if (c == '"')                
        		{                    
        			inDoubleQuote = true;                
        		}                
        		else if (c == ':' && i + 1 < length                        
        				&& Character.isJavaIdentifierStart(query.charAt(i + 1)))                
        		{                    
        			// The character at i + 1 is already known to start the name, so the scan for
        			// further identifier characters begins at i + 2.
        			int j = i + 2;                    
        			while (j < length && Character.isJavaIdentifierPart(query.charAt(j))){                        
        				j++;                    
        			}                    
        			String name = query.substring(i + 1, j);                    
        			c = '?'; // replace the parameter with a question mark                    
        			// Moves i to the last name character so the loop's i++ lands just after the
        			// name; for ":id " at i = 5, the name is "id", i becomes 7, then 8.
        			i += name.length(); // skip past the end if the parameter                    
        			List<Integer> indexList = paramMap.get(name);
        			if (indexList == null){                        
        				indexList = new LinkedList<Integer>();                        
        				paramMap.put(name, indexList);                                       
        			}                                       
        			indexList.add(Integer.valueOf(index));                                      
        			index++;                
        		}            
        	}                        
        	
        	// Appends the current character, or "?" in place of the colon of a parameter, whose
        	// name characters were skipped.
        	parsedQuery.append(c);                
        }                
        return (parsedQuery.toString());        
    }
        
   
    public final ResultSet executeQuery() throws SQLException
    {
        return (statement.executeQuery());
    }

   
    public final int executeUpdate() throws SQLException
    {
        return (statement.executeUpdate());
    }
    
    public final ResultSet getGeneratedKeys() throws SQLException
    {
        return (statement.getGeneratedKeys());
    }
    
    public final void addBatch() throws SQLException
    {
    	statement.addBatch();
    }
    
    public final int[] executeBatch() throws SQLException
    {
    	return statement.executeBatch();
    }
    
    public final void clearBatch() throws SQLException
    {
    	statement.clearBatch();
    }
    
    public final void close() throws SQLException
    {
    	// Nulling the field lets a later prepare create a fresh statement.
    	if (statement != null) {
    		statement.close();
    		statement = null;
    	} 
    }
        
    /** close & reset the statement 
     * @throws SQLException 
     */
    public final void reset() throws SQLException
    {
    	if (statement != null) {
    		statement.close();
    		statement = null;
    	} 
    	// Read statements are scroll-sensitive and updatable, so their results can be scrolled
    	// backwards, as with last() and beforeFirst(); the generated-keys flag is not used here.
    	if(MODES.READ.toString().equals(accessMode)){
    		statement = connection.prepareStatement(parsedQuery, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
    	}else{
    		// Other modes use the stored flag, e.g. Statement.RETURN_GENERATED_KEYS so
    		// getGeneratedKeys can return inserted keys.
    		statement = connection.prepareStatement(parsedQuery, generatedKeysFlag);    		
    	}      
    }
    
	public final void prepare(int prepareFlag) throws SQLException{
		generatedKeysFlag = prepareFlag;
		try {
			// An existing statement is reused, so calling prepare again with a different flag has
			// no effect until close or reset.
			if (statement == null) {
				reset();
			}
		} catch (SQLException sqe) {
			// A failed preparation is retried once; a second SQLException reaches the caller.
			reset();
		}
	}
	
	public final void prepare() throws SQLException{
		prepare(Statement.NO_GENERATED_KEYS);
	}
    
    /**
     * Needs a prepared statement; a key that is not in the query is ignored, and a null value is
     * bound as SQL NULL of type INTEGER.
     */
    public final void setInt(String key, Integer value) throws SQLException    
    { 	
    	List<Integer> indexes = paramIndexes.get(key);       
        if (indexes != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setInt(index, value); 
 			    }else{
 			       statement.setNull(index, Types.INTEGER); 
 			    } 
        	}
        }       
    }
    
    public final void setLong(String key, Long value) throws SQLException    
    {
    	
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setLong(index, value); 
 			    }else{
 			       statement.setNull(index, Types.BIGINT); 
 			    } 
        	}
        }
        
        
    }

    public final void setBoolean(String key, Boolean value) throws SQLException    
    {
    	
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setBoolean(index, value); 
 			    }else{
 			       statement.setNull(index, Types.BOOLEAN); 
 			    } 
        	}
        }       
    }
    
    public final void setDouble(String key, Double value) throws SQLException    
    {
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setDouble(index, value); 
 			    }else{
 			       statement.setNull(index, Types.DOUBLE); 
 			    } 
        	}
        }                  
    }
    
    public final void setTimestamp(String key, Date value) throws SQLException    
    {
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			// The Date is converted through its epoch milliseconds, so the time of day is
        			// kept.
        			statement.setTimestamp(index, new Timestamp(value.getTime())); 
 			    }else{
 			       statement.setNull(index, Types.TIMESTAMP); 
 			    } 
        	}
        }                  
    }
    
    public final void setString(String key, String value) throws SQLException    
    {
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setString(index, value); 
 			    }else{
 			       statement.setNull(index, Types.VARCHAR); 
 			    } 
        	}
        }                  
    }
    
    public final void setObject(String key, Object value) throws SQLException    
    {
    	List<Integer> indexes = paramIndexes.get(key);        
        if (indexes  != null){
        	for (Integer index : indexes) {
        		if(value != null){
        			statement.setObject(index, value); 
 			    }else{
 			       // Untyped nulls are bound with Types.NULL.
 			       statement.setNull(index, Types.NULL); 
 			    } 
        	}
        }                  
    }
    
   /**
    * Binds each map entry by name through setObject; entries whose key is not in the query bind
    * nothing, and an empty map binds nothing.
    */
   public final void setObjects(Map<String, Object> params) throws SQLException{
	   for(Map.Entry<String, Object> e : params.entrySet()){
		   setObject(e.getKey(), e.getValue()); 
	   } 
   }
    
   public final void setParameterValues(List<Search> searchCriteriaList) throws SQLException, DataAccessException {
	   // A null or empty criteria list throws instead of binding nothing.
	   if(searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
		   for(Search search : searchCriteriaList) {
			   setObject(search.getKey(), search.getValue()); 
		   }
	   } else {
		   throw new DataAccessException("Null searchCriteriaList passed for setParameterValues");
	   }
 }  
   
   public final String getParsedQuery(){
	   return parsedQuery;
   }
   
  /**
   * Returns each name once, in hash-map order rather than query order.
   */
  public final  String[] getParameterKeys(){
	   return paramIndexes.keySet().toArray(new String[paramIndexes.keySet().size()]); 
   }
    
}
