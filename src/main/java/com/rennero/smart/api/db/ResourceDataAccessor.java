package com.rennero.smart.api.db;

import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.RequestData.MODES;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes.Errors;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

public class ResourceDataAccessor {
	
	//Resource
	private final transient Resource resource;

	//DB Connection
	private final transient Connection connection;
	
	//Accessors cache
	private final transient Map<String, DataAccessor> accessors;
	
	//Constructor
	public ResourceDataAccessor(final Resource resource, final Connection connection) {
		this.resource = resource;
		this.connection = connection;
		this.accessors = new HashMap<String, DataAccessor>(resource.getSegments().size() + 1);
	}
	
	/**
	 * Reads the root records and writes each of them, with its child segments, to the serializer.
	 * Returns the total record count.
	 */
	public int read(final SerializerInterface serializer, final List<Search> searchCriteria,
			final String[] showAttributes, final String sort, final int page, final int perPage, final boolean isFind,
			final String dataRootNameParam, final String timeZoneId, final APIResponse response)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {

		//ResultSet
		ResultSet resultSet = null;
		
		//Root accessor
		DataAccessor dataAccessor = this.getAccessor(resource.getRootSegment(), MODES.READ);
		String dataRootName = StringUtils.isEmpty(dataRootNameParam) ? resource.getId() : dataRootNameParam;
		final boolean sendEmptyRow = resource.getReturnEmptyRow();
		//Number of records
		int count = 0;
		int page_cnt = 0;
		int total = 0;
		//Get list of segments to read
		List<Segment> childSegments = resource.getSegments(showAttributes);
		String[] rootAttributes = resource.getRootSegment().getAttributeNamesToShow(showAttributes);
		
		//Let's read
		try {
			//Open a result set
			resultSet = dataAccessor.findAll(rootAttributes, searchCriteria, sort, page, perPage);
			
            //Get record count
            resultSet.last();
            final int recordCount = resultSet.getRow();
            resultSet.beforeFirst();

            //Whether we will fetch a single record or list of records
            final boolean isList = (isFind && recordCount > 1) || !isFind;
			
			//Move the cursor for a read
			boolean hasResults = resultSet.next(); 
			final boolean hasResultSet = hasResults;

			//If no results and configuration is set to not send empty row - do not proceed
			if (!hasResultSet && !sendEmptyRow) {
				//Set no records error response
				serializer.writeRaw(Errors.NO_RECORDS.toString());
				response.setHeader("Content-Range", "0-0/0");
				return total;
			}

		
			//Build dataRootName if data will be sent
			dataRootName = isList ? dataRootName : Inflector.singularize(dataRootName);
				
			//Let's serialize the data
			serializer.writeRecordStart(dataRootName);
			
			if(isList){
				//Begin the array of records
				serializer.writeArrayStart();
				//Total record count
				total = dataAccessor.getCount(searchCriteria);
				
				//Add a content range header
				page_cnt = (int) Math.ceil((total+0.0)/(perPage+0.0));
				int start_position = APIUtils.getStartPosition(page, perPage);
				int end_position = start_position + perPage > total ? total : start_position + perPage;
				if (hasResultSet) {
					response.setHeader("Content-Range", (start_position+1)+"-"+end_position+"/"+total);
				} else {
					response.setHeader("Content-Range", "0-0/0");
				}
				
			} else if(!hasResults) {
				serializer.writeRaw(":{}");
			}
			while (hasResults) {
				//Write root data.
				serializer.writeRecord(resultSet, resource.getRootSegment(), rootAttributes, timeZoneId, false);
				
				//Write the child segments of this record
				writeChildSegments(resource.getRootSegment(), childSegments, resultSet, serializer, timeZoneId);

				count++;
				//Read if next exists, then start writing
				hasResults = resultSet.next();
				 
				serializer.writeRecordEnd(dataRootName);
			}
			
			if (isList) {
				serializer.writeArrayEnd();
				serializer.writeSummary(count, total, page, perPage, page_cnt);
			}
			
			serializer.writeRecordEnd(dataRootName);
			

		} catch (SQLException exception) {
			throw new DataAccessException("Error occurred while trying to read data", exception);			
		} finally {
			//Close the result set
			DBUtils.closeResultSet(resultSet);
		}
		
		return total;
	}
	

	
	//Write the child segments
	private void writeChildSegments(Segment parentSegment, final List<Segment> childSegments, ResultSet rootResultSet, SerializerInterface serializer, String timeZoneId)
	throws IOException, SQLException, DataAccessException, ModelDefinitionException {
		//Write data
		for(Segment childSegment : childSegments) {
			ResultSet resultSet = null;
			
			try {
				//Accessor for the segment
				DataAccessor accessor = this.getAccessor(childSegment, MODES.READ);
				//Starting the find
				String[] showAttributes = childSegment.getAttributeNamesToShow(null);
				resultSet = accessor.findAll(parentSegment, rootResultSet, showAttributes);
				
				//Move the cursor for a read
				boolean hasResultSet = resultSet.next(); 
				//Start a node; a HAS_ONE segment without a row is left out
				if(hasResultSet || childSegment.getHasMany()) {
					serializer.writeSegmentStart(childSegment.getName(), childSegment.getHasMany());
				}
				if(hasResultSet) {
					//Iterate and write records
					do {
						serializer.writeRecord(resultSet, childSegment, showAttributes, timeZoneId, true);
						//Read if next exists, then start writing
						hasResultSet = resultSet.next();
					} while (hasResultSet);    
				}
				
				//Close the record node
				serializer.writeSegmentEnd(childSegment.getName(), childSegment.getHasMany());
			} finally {
				//Close the result set
				DBUtils.closeResultSet(resultSet);
			}
		}
	}
	
	//Create a record
	public String create(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
		
		//Resource
		Segment rootSegment = resource.getRootSegment();

		//Check the root data
		DataAccessor rootAccessor = this.getAccessor(rootSegment, MODES.CREATE);
		//create the root
		DataAccessResult result = rootAccessor.create(requestData.getData());
		
		//Check affected
		if(result.getRowsAffected() <= 0) {
			throw new DataAccessException("Insert Failed for resource "+ resource.getName());
		}
		
		//Get the identifier from result
		String resourceId = result.getIdentifiers().get(0);
		
		//Now that we have the id, let's save the children. If the child segment is present in the input json data. 
		if(resource.getSegments() != null && !resource.getSegments().isEmpty()) {
			DataAccessor accessor = null;
			for(Segment segment : resource.getSegments()) {
				//Is the segment present in the request data?
				if(requestData.contains(segment.getName())) {
					//Association
					Association association = rootSegment.getAssociation(segment.getName());

					if(association == null) {
						throw new DataAccessException("Null association found for segment "+ segment.getName());
					}
					//Dataaccessor
					accessor = getAccessor(segment, MODES.CREATE);

					//Set the association data
					Map<String, Object> associationData = getAssociationData(association, resourceId, segment, requestData);

					//Write the data
					if(segment.getHasMany()) {
						accessor.create(requestData.getList(segment.getName()), association, associationData);
					} else {
						accessor.create(requestData.getObject(segment.getName()), association, associationData);
					}

				}
			}			
		}
		return resourceId;
	}
	
	public Map<String, Object> getAssociationData(final Association association, final Object parentId, final Segment childSegment, final RequestData fallbackData) 
	{
		Map<String, Object> associationData = new HashMap<String,Object>();
		for(int i =0;i<association.getForeignKeys().size();i++)
		{ 
			String key=association.getForeignKeys().get(i).getFk();
			//If its a primary key column, then retrieve the rk value from the parent segment object id. else retrieve it
			//from request.			
			Object val=parentId;
			if(!(resource.getRootSegment().getAttributeByColumnName(association.getForeignKeys().get(i).getRefKey()).getIsId()))
			{				
				val=fallbackData.get(resource.getRootSegment().getAttributeByColumnName(association.getForeignKeys().get(i).getRefKey()).getName());
			}
			associationData.put(key, val);			
		}
				
		return associationData;
	}

	
	//Get the association data
	public Map<String, Object> getAssociationData(final Association association, final Object parentId) {
		Map<String, Object> associationData = new HashMap<String,Object>();
		associationData.put(association.getForeignKeys().get(0).getFk(), parentId);
		return associationData;
	}
	
	//Update a record
	public String update(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

		//Resource
		Segment rootSegment = resource.getRootSegment();
		
		//Check the root data
		DataAccessor accessor = this.getAccessor(rootSegment, MODES.UPDATE);
		//update the root
		DataAccessResult result = accessor.update(requestData.getData());
		
		//Check affected
		if(result.getRowsAffected() <= 0) {
			throw new DataAccessException("Update Failed for resource "+ resource.getName());
		}
		
		//Get the id
		String resourceId = result.getIdentifiers().get(0);
		
		//Now that we have the id, let's save the children
		if(resource.getSegments() != null && !resource.getSegments().isEmpty()) {
			for(Segment segment : resource.getSegments()) {
				//Is the segment present in the request data?
				if(requestData.contains(segment.getName())) {
					//Association
					Association association = rootSegment.getAssociation(segment.getName());
					
					if(association == null) {
						throw new DataAccessException("Null association found for segment "+ segment.getName());
					}
					//Dataaccessor
					accessor = getAccessor(segment, MODES.UPDATE);
					
					//Write the data
					if(segment.getHasMany()) {
						//Set the association data
						Map<String, Object> associationData = getAssociationData(association, resourceId, segment, requestData);
						accessor.update(requestData.getList(segment.getName()), association, associationData);
					} else {
						accessor.update(requestData.getObject(segment.getName()));
					}
				}
			}			
		}
		return resourceId;
	}
	
	//Delete a record's root row
	public String delete(String resourceId) throws DataAccessException {
		Map<String, Object> idData = new HashMap<String, Object>();
		idData.put(resource.getIdAttributeName(), resourceId);
		DataAccessResult result = this.getAccessor(resource.getRootSegment(), MODES.DELETE).delete(idData);
		
		//Check affected
		if(result.getRowsAffected() <= 0) {
			throw new DataAccessException("Delete Failed for resource "+ resource.getName());
		}
		return resourceId;
	}
	
	//Get a data access for a segment
	private DataAccessor getAccessor(final Segment segment, final MODES mode) throws DataAccessException {
		//Check connection
		if (connection == null) {
			throw new DataAccessException("Null connection found while trying to get a data accessor");
		}
		
		final String key = DBUtils.getCacheKey(segment.getName(), mode.toString());
		DataAccessor accessor = accessors.get(key);
		if (accessor == null) {
			accessor = new DataAccessor(segment, connection, mode.toString());
			accessors.put(key, accessor);				
		}
		return accessor;
	}
	
	/*
	 * Closing all the data accessors
	 */
	public void close() {
		//Accessors
		for(final Entry<String, DataAccessor> dataAccessorEntry : accessors.entrySet()) {
			dataAccessorEntry.getValue().close();
		}
	}

}
