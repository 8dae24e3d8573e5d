/*
 * Lists the error codes the API reports, each with a fixed numeric code and message. The 44xx
 * codes cover bad request input such as fields, ids, JSON shape, values and duplicates. The 45xx
 * codes cover processing and database failures. Every constant reports HTTP status 400 and renders
 * itself as JSON through APIUtils.
 */
package com.rennero.smart.api.util;

public interface APIErrorCodes {

	/**
	 * Codes are fixed per constant and not checked for uniqueness; a new constant must choose a
	 * code not already used.
	 */
	public enum Errors {
		INVALID_FIELD_LIST(4401, "Invalid list of fields in query parameter"), 
		RESOURCE_NOT_FOUND(4404, "Resource not available"), 
		INVALID_RECORD_ID(4405, "Invalid record ID"), 
		NO_RECORDS(4410, "No record available"), 
		MISSING_API_PARAM(4411, "Missing parameters error"), 
		INCORRECT_API_PARAM(4412, "Incorrect API parameter or API parameter value"), 
		INVALID_JSON(4413, "Invalid JSON request"), 
		INVALID_REQUEST_DATA(4414, "Invalid request data"), 
		EMPTY_VALUE(4415, "Mandatory field has empty or null value"), 
		RECORD_EXISTS(4416, "Record already exists"), 
		VALIDATION_FAILED(4417, "Incorrect field value"), 
		INVALID_DATE(4418, "Incorrect date/time value"), 
		INVALID_NUMBER(4419, "Incorrect number value"), 
		INVALID_SEARCH_PARAM(4420, "Wrong value for search parameter and/or search parameter value"),
		INVALID_DATA_LENGTH(4421, "Invalid data length"), 
		ID_NOT_EXPECTED(4422, "Id attribute expected to be null for this operation"),
		INVALID_CUSTOM_VALIDATION(4423, "Invalid custom validation"),
		INVALID_BOOLEAN_FIELD(4424, "Invalid boolean field"),
		JSON_ARRAY_EXPECTED(4425, "A json array is expected as the first element in the body, for bulk operation"),
		JSON_OBJECT_EXPECTED(4426, "A single json object is expected as the first element in the body"),
		EMPTY_CHILD_KEY_EXPECTED(4427, "Child key is expected to be empty"), 
		DUPLICATE_KEY_FOUND(4428, "Duplicate key found while inserting / updating a record"),
		INVALID_CURRENCY(4429, "Incorrect currency value"), 
		
		
		/**
		 * Server-side failures use the 45xx range, and the constants are not listed in numeric
		 * order.
		 */
		INTERNAL_PROCESSING_ERROR(4500, "Internal server error while processing request"),
		UNABLE_TO_PROCESS_REQUEST(4501, "Unable to process request"),
		MULTIPLE_RECORD_FOUND(4504, "multiple records available"),
		GENERIC_DATABASE_ERROR(4503, "Database error while processing request");
		
		private final int code;
		private final String message;

		private Errors(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public final String getMessage() {
			return this.message;
		}

		public final int getCode() {
			return this.code;
		}

		/**
		 * Returns 400 for every constant, including the 45xx ones; the numeric code is what
		 * separates the errors.
		 */
		public final int getHttpResponseCode() {
			return 400;
		}

		/**
		 * Uses the JSON error string built by APIUtils.getJSONErrorString, so string concatenation
		 * or logging of a constant yields that JSON, not the constant name.
		 */
		public final String toString() {
			return APIUtils.getJSONErrorString(Errors.this);
		}
	}
}
