/*
 * Streams API query results and write acknowledgements as JSON through one Jackson generator bound
 * to the response writer. Callers frame the document with the array, record and segment methods,
 * and fill objects from the current ResultSet row with writeRecord, which converts each attribute
 * by its metamodel type in writeAttribute. The generator keeps the nesting state across calls, so
 * start and end calls must pair in the order they were opened. The writeSuccessResponse methods
 * emit a complete object and close the generator themselves.
 */
package com.rennero.smart.api.serializer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class DefaultJsonSerializer implements SerializerInterface {
	private static final Logger logger = Logger.getLogger("DefaultJsonSerializer.class");

	// The response writer is closed by APIResponse.cleanup once the handler is done (after a
	// write's commit), not by the generator, so no answer reaches the client before the commit.
	private static final JsonFactory jsonFactory = new JsonFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	
	/**
	 * Created once in the constructor and used by every write method, so each serializer instance
	 * is bound to a single writer.
	 */
	private JsonGenerator jsonGenerator = null;

	public DefaultJsonSerializer(Writer writer) throws IOException {
		jsonGenerator = jsonFactory.createJsonGenerator(writer);
	}

	@Override
	public void writeArrayStart() throws IOException {
		jsonGenerator.writeStartArray();
	}

	@Override
	public void writeArrayEnd() throws IOException {
		jsonGenerator.writeEndArray();
	}

	/**
	 * Opens an object and writes name as its first field key, so the next value written becomes
	 * that field's value; writeRecordEnd closes only the object and ignores its name argument.
	 */
	@Override
	public void writeRecordStart(String name) throws IOException {
		jsonGenerator.writeStartObject();
		jsonGenerator.writeFieldName(name);
	}

	@Override
	public void writeRecordEnd(String name) throws IOException {
		jsonGenerator.writeEndObject();
	}

	/**
	 * Writes the current row of rs as one JSON object. With a non-empty attribList the fields
	 * follow the list's order, and names unknown to the segment are skipped. Otherwise every
	 * segment attribute is written in segment order. When writeObjectEnd is false the object stays
	 * open so the caller can add nested segments, and the caller must close it later, for example
	 * with writeRecordEnd.
	 */
	@Override
	public void writeRecord(ResultSet rs, Segment segment, String[] attribList, String timeZoneId,
			boolean writeObjectEnd) throws IOException, SQLException {
		jsonGenerator.writeStartObject();
		
		if (attribList != null && attribList.length > 0) {
	        for (String attribName : attribList) {
	            Attribute attribute = segment.getAttributeByName(attribName);
	            if (attribute == null) {
	                continue;
	            }
	            try {
		            Object value = rs.getObject(attribute.getName());
		            writeAttribute(attribute, value, timeZoneId);
	            } catch (Exception e) {
	            	// The failing attribute is logged and the exception is rethrown unchanged to
	            	// the caller; fields already written for this object stay in the output.
	            	logger.log(Level.INFO, "Problem in getting attributes value for " + attribute);
	            	throw e;
	            }
	        }
		} else {
	        for (Attribute attribute : segment.getAttributes()) {
	        	Object value = rs.getObject(attribute.getName());
	        	writeAttribute(attribute, value, timeZoneId);
	        }
		}
		
		if (writeObjectEnd) {
            jsonGenerator.writeEndObject();
        }
	}
	
	@Override
	public void writeRecord(ResultSet rs, Segment segment, String timeZoneId) throws IOException, SQLException {
		// Writes all segment attributes and closes the object.
		writeRecord(rs, segment, null, timeZoneId, true);
	}

	/**
	 * Writes one field named after the attribute. A null column value falls back to the
	 * attribute's default, parsed according to its type. A non-null value is converted by its
	 * type, and a type matching no branch writes no field.
	 */
	protected void writeAttribute(Attribute attribute, Object value, String timeZoneId) throws IOException, SQLException {
		if (value == null) {
			// A List default is stored as an id and is written as the value the attribute maps
			// that id to, the same mapping used for non-null List values.
			if (attribute.getType().equals("List") && !StringUtils.isEmpty(attribute.getDefaultValue())) {
	    		String aliasDefaultValue = attribute.getListValueFromId(attribute.getDefaultValue());
	    		jsonGenerator.writeStringField(attribute.getName(), aliasDefaultValue);
	    	} else if (StringUtils.isEmpty(attribute.getDefaultValue())) {
				jsonGenerator.writeStringField(attribute.getName(), null);
				return;
			} else if (attribute.getType().equals("Text")) {
	    		jsonGenerator.writeStringField(attribute.getName(), attribute.getDefaultValue());
	    		return;
	    	} else if (attribute.getType().equals("Number")) {
	    		// The default must be an integer literal; a default such as "2.5" makes
	    		// Integer.parseInt throw NumberFormatException.
	    		jsonGenerator.writeObjectField(attribute.getName(), Integer.parseInt(attribute.getDefaultValue()));
	    		return;
	    	} else if (attribute.getType().equals("Boolean")) {
	    		jsonGenerator.writeBooleanField(attribute.getName(), Boolean.parseBoolean(attribute.getDefaultValue()));
	    		return;
	    	} else if (attribute.getType().equals("Decimal")) {
	    		// With a formatter, the parsed default goes through the same APIUtils formatting
	    		// as a non-null Decimal value.
	    		if (!StringUtils.isEmpty(attribute.getFormatter())) {
	    			jsonGenerator.writeNumberField(attribute.getName(),
	    					APIUtils.decimalFormat(Double.parseDouble(attribute.getDefaultValue()), attribute.getFormatter()));
	    	    } else {
	    	    	jsonGenerator.writeNumberField(attribute.getName(),
	    	    			Double.parseDouble(attribute.getDefaultValue()));
	    		}
	    		return;
	    	} else if (attribute.getType().equals("Currency")) {
	    		if (!StringUtils.isEmpty(attribute.getFormatter())) {
	    			jsonGenerator.writeNumberField(attribute.getName(),
	    					APIUtils.formatCurrency(new BigDecimal(attribute.getDefaultValue()), attribute.getFormatter()));
	    		} else {
	    			jsonGenerator.writeNumberField(attribute.getName(),
	    					new BigDecimal(attribute.getDefaultValue()));
	    		}
	    		return;
	    	} else if (attribute.getType().equals("Clob")) {
	    		jsonGenerator.writeStringField(attribute.getName(), attribute.getDefaultValue());
	    		return;
	    	}
	    } else {
	    	if (attribute.getType().equals("Text")) {
	    		jsonGenerator.writeStringField(attribute.getName(), (String) value);
	    	} else if (attribute.getType().equals("Number")) {
	    		// Jackson writes the driver's object as is, so the JSON number form follows the
	    		// column's Java type.
	    		jsonGenerator.writeObjectField(attribute.getName(), value);
	    	} else if (attribute.getType().equals("Date")) {
	    		// Dates arrive as Timestamp and are rendered as a string in the given time zone by
	    		// APIUtils.
	    		jsonGenerator.writeStringField(attribute.getName(), APIUtils.getDateValue((Timestamp) value, timeZoneId));
	    	} else if (attribute.getType().equals("Boolean")) {
	    		boolean bValue = false;
	    	    // A numeric boolean is true only when it equals 1: 1 gives true, while 0 or 2 give
	    	    // false. Any other value type is cast to Boolean.
	    	    if (value instanceof Integer || value instanceof Long) {
	    	        long i = Long.valueOf(value.toString());
	    	        bValue = (1 == i);
	    	    } else {
	    	    	bValue = (Boolean) value;
	    	    }
	    	    jsonGenerator.writeBooleanField(attribute.getName(), bValue);
	    	} else if (attribute.getType().equals("Decimal")) {
	    		if (!StringUtils.isEmpty(attribute.getFormatter())) {
	    			jsonGenerator.writeNumberField(attribute.getName(),
	    					APIUtils.decimalFormat(((Number) value).doubleValue(), attribute.getFormatter()));
	    	    } else {
	    	    	jsonGenerator.writeNumberField(attribute.getName(), ((Number) value).doubleValue());
	    		}
	    	} else if (attribute.getType().equals("Currency")) {
	    		if (!StringUtils.isEmpty(attribute.getFormatter())) {
	    			jsonGenerator.writeNumberField(attribute.getName(),
	    					APIUtils.formatCurrency(new BigDecimal(value.toString()), attribute.getFormatter()));
	    		} else {
	    			jsonGenerator.writeNumberField(attribute.getName(), new BigDecimal(value.toString()));
	    		}
	    	} else if (attribute.getType().equals("List")) {
	    		// The raw value becomes a string id before the lookup; for example, Integer 3
	    		// becomes "3".
	    		String aliasValue = attribute.getListValueFromId("" + value);
	    		jsonGenerator.writeStringField(attribute.getName(), aliasValue);
	    	} else if (attribute.getType().equals("Clob")) {
				// database type 0 delivers clob columns as plain strings
				if(ConnectionUtil.databaseType == 0) {
					jsonGenerator.writeStringField(attribute.getName(), (String) value);
				} else {
					// For other database types the column is a Clob, and its full content is read
					// into one string.
					jsonGenerator.writeStringField(attribute.getName(),
							readClob((Clob) value));
				}
	    	}
	    }
	}
	
	/**
	 * Reads the whole Clob into memory in 2048-char chunks, presizing the builder to the reported
	 * length. The reader is closed even when a read fails.
	 */
	public static String readClob(Clob clob) throws SQLException, IOException {
		StringBuilder sb = new StringBuilder((int) clob.length());
        Reader r = clob.getCharacterStream();
        char[] cbuf = new char[2048];
        int n = 0;
        try {
        	while ((n = r.read(cbuf, 0, cbuf.length)) != -1) {
        		if (n > 0) {
        			sb.append(cbuf, 0, n);
        		}
        	}
        } finally {
        	r.close();
        }
        return sb.toString();
    }
    
	@Override
	public void writeSummary(int count, int totalRecords, int currentPage, int perPage, int totalPages) throws IOException {
		jsonGenerator.writeNumberField("count", count);
		jsonGenerator.writeNumberField("total_records", totalRecords);
		jsonGenerator.writeNumberField("current_page", currentPage);
		jsonGenerator.writeNumberField("per_page", perPage);
		jsonGenerator.writeNumberField("total_pages", totalPages);
	}

	@Override
	public void close() throws IOException {
		if (jsonGenerator != null) {
			jsonGenerator.flush();
			jsonGenerator.close();
		}
	}

	@Override
	public void writeRaw(String rawStringData) throws IOException {
		jsonGenerator.writeRaw(rawStringData);
	}

	/**
	 * Writes segmentName as a key of the open object. An array segment also opens the array;
	 * otherwise the next value written, such as a record object, becomes the field's value.
	 */
	@Override
	public void writeSegmentStart(String segmentName, boolean isArray)
			throws IOException {
		jsonGenerator.writeFieldName(segmentName);
		if (isArray) {
			jsonGenerator.writeStartArray();
        }
	}

	/**
	 * Only array segments need closing here; a non-array segment's value closes itself, so nothing
	 * is written.
	 */
	@Override
	public void writeSegmentEnd(String name, boolean isArray)
			throws IOException {
		if (isArray) {
			jsonGenerator.writeEndArray();
        }
	}
	
	/**
	 * Writes {"result":{"status":"success","id":...}} and closes the generator, so no further
	 * writes can follow on this serializer.
	 */
	@Override
    public void writeSuccessResponse(String id) throws IOException {
		jsonGenerator.writeStartObject();
	      jsonGenerator.writeFieldName("result");
	      jsonGenerator.writeStartObject();
	      jsonGenerator.writeStringField("status", "success");
	      jsonGenerator.writeStringField("id", id);
	      jsonGenerator.writeEndObject();
	    jsonGenerator.writeEndObject();
	    jsonGenerator.close();
    }
    
    /**
     * Writes the same envelope, but ids becomes an array of {"id":...} objects, one per entry in
     * order; an empty array yields "ids":[].
     */
    @Override
    public void writeSuccessResponse(String[] ids) throws IOException {
    	jsonGenerator.writeStartObject();
	      jsonGenerator.writeFieldName("result");
	      jsonGenerator.writeStartObject();
	      jsonGenerator.writeStringField("status", "success");
	      jsonGenerator.writeArrayFieldStart("ids");
	        for (String id : ids) {
	        	jsonGenerator.writeStartObject();
	        	jsonGenerator.writeStringField("id", id);
	            jsonGenerator.writeEndObject();
	        }
	        jsonGenerator.writeEndArray();
	      jsonGenerator.writeEndObject();
	    jsonGenerator.writeEndObject();
	    jsonGenerator.close();
    }
}
