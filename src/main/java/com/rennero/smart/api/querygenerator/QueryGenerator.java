/*
 * Declares the contract each database dialect implements to turn resource metadata into SQL text
 * for reading, counting, inserting, updating and deleting records, plus current-time expressions
 * to embed in that SQL. Methods taking a Resource return several queries in a map keyed by String,
 * while methods taking a Segment build one query for that segment. Field names, searches, filters
 * and paging values narrow the select and count queries.
 */
package com.rennero.smart.api.querygenerator;

import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;

import java.util.List;
import java.util.Map;

/**
 * QueryGenerator generates SQL queries for CRUD operations to support a RESTFul API
 * 
 */
public interface QueryGenerator {
	
	Map<String, String> getSelectQueries(Resource resource, String[] fieldNames, List<Search> searches,
			String order, int startRow, int rowPerPage, boolean isExportOn)
            throws QueryGenerationException;
	
	String getSelectQuery(Segment resourceSegment, String[] fieldNames, List<Search> searches, 
			String filter, int startRow, int rowPerPage) 
            throws QueryGenerationException;
	
	/**
	 * Builds a select for a child association reached from a parent segment, limited to the given
	 * field names.
	 */
	String getSelectQuery(Segment parentSegment, Association childAssociation, String[] fieldNames) 
            throws QueryGenerationException;

	String getCountQuery(Resource resource, List<Search> searches) 
            throws QueryGenerationException;
	
	String getCountQuery(Segment segment, List<Search> searches) 
            throws QueryGenerationException;
	
	Map<String, String> getInsertQueries(Resource resource) throws QueryGenerationException;
	
	String getInsertQuery(Segment resourceSegment, Attribute[] parentKeyAttributes, Association mappedByReference) throws QueryGenerationException;
	
	Map<String, String> getUpdateQueries(Resource resource) throws QueryGenerationException;
	
	String getUpdateQuery(Segment resourceSegment, Attribute[] parentKeyAttributes) throws QueryGenerationException;	
	
	Map<String, String> getDeleteQueries(Resource resource) throws QueryGenerationException;
	
	String getDeleteQuery(Segment resourceSegment, Association mappedByReference) throws QueryGenerationException;
	
	String getRecordExistsQuery(Segment resourceSegment) throws QueryGenerationException; 
	
	/**
	 * Returns an SQL expression rather than a value, so the database evaluates the time when the
	 * statement runs.
	 */
	String getCurrentTimestamp();

    String getUTCCurrentTimestamp();

}
