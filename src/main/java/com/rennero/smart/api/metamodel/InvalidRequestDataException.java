/*
 * Checked exception for bad request data. It carries an error code, optionally the name and value
 * of the offending field, and an optional cause. toJSONString passes the code, name and value to
 * APIUtils.getJSONErrorString to build the error text.
 */
package com.rennero.smart.api.metamodel;

import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

/**
 * Exception for any issue with given request data
 */
public class InvalidRequestDataException extends Exception {

	private final APIErrorCodes.Errors error;
	private final String fieldName;
	private final String fieldValue;

	public InvalidRequestDataException(APIErrorCodes.Errors error) {
		this.error = error;
		// Constructors without field details store empty strings, so they never hand null field
		// details to toJSONString.
		fieldName = "";
		fieldValue = "";
	}

	public InvalidRequestDataException(APIErrorCodes.Errors error, String fieldName, String fieldValue) {
		this.error = error;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public InvalidRequestDataException(APIErrorCodes.Errors error, Throwable cause) {
		super(cause);
		this.error = error;
		fieldName = "";
		fieldValue = "";
	}
	
	public InvalidRequestDataException(APIErrorCodes.Errors error, String fieldName, String fieldValue, Throwable cause) {
		super(cause);
		this.error = error;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}
	
	public APIErrorCodes.Errors getError() {
		return this.error;
	}

	public String toJSONString() {
		return APIUtils.getJSONErrorString(error, fieldName, fieldValue);
	}
}
