/*
 * Declares the write operations used to stream API responses, so callers depend on this contract
 * rather than on the generator behind it; implementations keep nesting state, so start and end
 * calls must pair.
 */
package com.rennero.smart.api.serializer;

import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface SerializerInterface {

	public abstract void writeArrayStart() throws IOException;

	public abstract void writeArrayEnd() throws IOException;

	public abstract void writeRecordStart(String name) throws IOException;

	public abstract void writeRecordEnd(String name) throws IOException;

	/**
	 * attribList limits and orders the attributes written, with null meaning all; writeObjectEnd
	 * set to false leaves the record open for nested output.
	 */
	public abstract void writeRecord(ResultSet rs, Segment segment, String[] attribList, String timeZoneId,
			boolean writeObjectEnd) throws IOException, SQLException;
	
	public abstract void writeRecord(ResultSet rs, Segment segment, String timeZoneId) throws IOException, SQLException;
	
	public abstract void writeSummary(int count, int totalRecords, int currentPage, int perPage, int totalPages) throws IOException;

	public abstract void close() throws IOException;

	public abstract void writeRaw(String rawStringData) throws IOException;

	public abstract void writeSegmentStart(String segmentName, boolean isArray) throws IOException;

	public abstract void writeSegmentEnd(String name, boolean isArray) throws IOException;
	
	public abstract void writeSuccessResponse(String id) throws IOException;
    
    public abstract void writeSuccessResponse(String[] id) throws IOException;
}
