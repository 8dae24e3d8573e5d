package com.rennero.smart.api.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData.MODES;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Section;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes.Errors;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

public class MultiListDataAccessor {
	
	//Resource
	private final transient Resource resource;

	//DB Connection
	private final transient Connection connection;
	
	//Accessors cache
	private final transient Map<String, DataAccessor> accessors;
	
	//Constructor
	public MultiListDataAccessor(final Resource resource, final Connection connection) {
		this.resource = resource;
		this.connection = connection;
		this.accessors = new HashMap<String, DataAccessor>(resource.getSegments().size() + 1);
	}
	
	/*
	 * For MultiList, records will always be the first level.
	 * Rows of the root are grouped by their id, section attributes are packed into lists
	 * and the result is written as JSON.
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
		int count = 0;
		int total = 0;
		//Get list of segments to read
		List<Segment> childSegments = resource.getSegments(showAttributes);
		String[] rootAttributes = resource.getRootSegment().getAttributeNamesToShow(showAttributes);
		
		//Let's read
		try {
			//Open a result set
			resultSet = dataAccessor.findAll(rootAttributes, searchCriteria, sort, page, perPage);

            //Whether we will fetch a single record or list of records
            final boolean isList = !isFind;
			
			//Move the cursor for a read
			final boolean hasResultSet = resultSet.next(); 

			//If no results and configuration is set to not send empty row - do not proceed
			if (!hasResultSet && !sendEmptyRow) {
				//Set no records error response
				serializer.writeRaw(Errors.NO_RECORDS.toString());
				response.setHeader("Content-Range", "0-0/0");
				return total;
			}

			
			//Build dataRootName if data will be sent
			dataRootName = isList ? dataRootName : Inflector.singularize(dataRootName);
				
			//Root data to be serialized
			final Map<String, Object> data = new LinkedHashMap<String, Object>();
			
			//Row containing aggregated data
			List<Map<String, Object>> preparedData = new ArrayList<Map<String,Object>>();
			
			//If we have result set, let's do the dance
			if(hasResultSet) {
				preparedData = mapRows(resultSet, resource.getRootSegment(), childSegments);
			}

			if(isList) {
				//Format array data to be shown
				data.put(dataRootName, preparedData);
				
				//record count shown in response
				count = preparedData.size();
				
				//Total record count
				total = dataAccessor.getCount(searchCriteria);
				
				//Add a content range header
				int total_pages = (int) Math.ceil((total+0.0)/(perPage+0.0));
				int start_position = APIUtils.getStartPosition(page, perPage);
				int end_position = start_position + perPage > total ? total : start_position + perPage;
				if (hasResultSet) {
					response.setHeader("Content-Range", (start_position+1)+"-"+end_position+"/"+total);
				} else {
					response.setHeader("Content-Range", "0-0/0");
				}
				
				//Add count and other details
				data.put("count", count);
				data.put("total_records", total);
				data.put("total_pages", total_pages);
				data.put("current_page", page);
				data.put("per_page", perPage);
			} else {
				//Format a single record to be shown
				data.put(dataRootName, preparedData.isEmpty() ? new HashMap<String, Object>() : preparedData.get(0));	
			}
			
			//Write to the serializer
			final StringWriter sw = new StringWriter();
			final ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(sw, data);
			String json = sw.toString();
			serializer.writeRaw(json);

		} catch (SQLException exception) {
			throw new DataAccessException("Error occurred while trying to read data", exception);			
		} finally {
			//Close the result set
			DBUtils.closeResultSet(resultSet);
		}
		return total;
	}
	
	//Read the child segments
	private void readChildSegments(Segment parentSegment, final List<Segment> childSegments, ResultSet rootResultSet, Map<String, Object> data)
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

				if(hasResultSet) {
					//Iterate and write records
					do {

						data.put(childSegment.getName(), this.mapRows(resultSet, childSegment, childSegments));

						//Read if next exists, then start writing
						hasResultSet = resultSet.next();
					} while (hasResultSet);    
				}
			} finally {
				//Close the result set
				DBUtils.closeResultSet(resultSet);
			}
		}
	}
	
	
	//Map records to a List of rows
	private List<Map<String, Object>> mapRows(final ResultSet resultSet, Segment rootSegment, final List<Segment> childSegments)
	throws SQLException, ModelDefinitionException, JsonProcessingException, IOException, ModelDefinitionException, DataAccessException {
		//Field map
		final List<Attribute> rootVisibleAttributeList = rootSegment.getAttributes();
		//Field map BEGIN
		Map<Integer, List<Attribute>> sectionAttrMap = new LinkedHashMap<Integer, List<Attribute>>();
		for (Attribute attr : rootVisibleAttributeList) {
			if(sectionAttrMap.get(attr.getSectionId()) == null) {
				List<Attribute> attrs = new ArrayList<Attribute>();
				attrs.add(attr);
				sectionAttrMap.put(attr.getSectionId(), attrs);
			} else {
				sectionAttrMap.get(attr.getSectionId()).add(attr);
			}
		}
		
		//Field map END

		Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String,Object>>();
		List<Map<String, Object>> rows = new ArrayList<Map<String,Object>>();
		
		//Row identifier
		String identifier = null;
		
		//Move to iterator
		do {
			//Read the identifier
			identifier = resultSet.getString(rootSegment.getIdAttributeName());
			
			//Read the row
			//sec 0
			Map<String, Object> columns  = result.get(identifier);
			
			if (columns == null) {
				columns = new HashMap<String, Object>();
				for(Attribute root : sectionAttrMap.get(0)) {
					Object object = resultSet.getObject(root.getName());
					columns.put(root.getName(), object);
				}
			}
			
			List<Map<String, Object>> columnattrresult = null;
			
			//Use this for our section iterator
			for (Integer sec : sectionAttrMap.keySet()) {
				if (sec != 0 && !(sectionAttrMap.get(sec).isEmpty())) {
					//Section attributes need to be packed up at one single place
					//Read the individual sec attributes
					//Section resultsection
					Section resultsection = rootSegment.getSections().get(sec-1);
					
					//The field name the section attributes needs to be packed under
					String resultsectionName = resultsection.getName();

					columnattrresult = null;
					//Check is this the first sec attr
					if (result.get(identifier) == null) {
						columnattrresult = new ArrayList<Map<String, Object>>();
					} else {
						columnattrresult = (List<Map<String, Object>>) result.get(identifier).get(resultsectionName);
					}
					
					if (columnattrresult == null) {
						columnattrresult = new ArrayList<Map<String, Object>>();
					}
					
					//Individual sec attributes
					Map<String, Object> columnattrmap = new LinkedHashMap<String, Object>();
					for (Attribute secAttr : sectionAttrMap.get(sec)) {
						Object object = resultSet.getObject(secAttr.getName());
						columnattrmap.put(secAttr.getName(), object);
					}
					
					columnattrresult.add(columnattrmap);
					columns.put(resultsectionName, columnattrresult);
				}
			}
			
			if (rootSegment.getIsRoot()) {
				readChildSegments(resource.getRootSegment(), childSegments, resultSet, columns);
			}
						

			result.put(resultSet.getString(rootSegment.getIdAttributeName()), columns);
			
		} while(resultSet.next());
		
		rows.addAll(result.values());
		
		return rows;
	}
	
	private DataAccessor getAccessor(final Segment segment, final MODES mode) throws DataAccessException {
		//Check connection
		if (connection == null) {
			throw new DataAccessException("Null connection found while trying to get a data accessor");
		}
		
		final String key = DBUtils.getCacheKey(segment.getName(), mode.toString());
		DataAccessor accessor = accessors.get(key);
		if (accessor == null) {
			accessor = new DataAccessor(segment, connection);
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
