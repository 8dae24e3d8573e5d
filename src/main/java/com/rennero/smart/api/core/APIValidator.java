/*
 * Static checks on request input. Each one returns normally when the input passes and otherwise
 * throws InvalidRequestDataException with an error code, plus the segment name where one applies.
 * They check that a path id is present, that requested fields and order-by fields exist on a
 * segment, and that a path id agrees with the id in the request body.
 */
package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

import org.apache.commons.lang.StringUtils;

public final class APIValidator {

	private APIValidator() {
		// Throwing here blocks instantiation even through reflection.
		throw new AssertionError("Should not create APIValidator");
	}

	/**
	 * Validates the supplied resource id. Checks for empty or null value.
	 *
	 * @param requestId
	 * @throws InvalidRequestDataException
	 */
	public static void validateRequestId(final String requestId) throws InvalidRequestDataException {
		if (StringUtils.isEmpty(requestId)) {
			throw new InvalidRequestDataException(Errors.EMPTY_VALUE, "", "Empty or null resource id");
		}
	}

	public static void validateFields(final Segment segment, final String[] fields) throws InvalidRequestDataException {
		// A null or empty field list passes, which means no field restriction.
		if (fields != null && fields.length > 0 && !segment.containsAll(fields)) {
			throw new InvalidRequestDataException(Errors.INVALID_FIELD_LIST, segment.getName(), "");
		}
	}

	public static void validateOrderBy(final Segment segment, final String orderBy) throws InvalidRequestDataException {
		try {
			Order order;
			if (!StringUtils.isEmpty(orderBy)) {
				order = Order.getOrder(orderBy);
				// Every order field must resolve to an attribute. If getAttributesByName returns a
				// different count than the fields given, the order is rejected.
				if (!order.isValid() || order.getFields().length
						!= segment.getAttributesByName(order.getFields(), false).length) {
					throw new InvalidRequestDataException(Errors.INVALID_FIELD_LIST, segment.getName(), "");
				}
			}
		} catch (ModelDefinitionException e) {
			// A model error during the check is reported as the same invalid-field-list error,
			// with the cause kept.
			throw new InvalidRequestDataException(Errors.INVALID_FIELD_LIST, segment.getName(), "", e);
		}
	}

	/**
	 * Validates the supplied ids, Compares IDs from request url path to request body, both must be same.
	 *
	 * @param data
	 * @param idFieldName
	 * @param requestId
	 * @throws InvalidRequestDataException
	 */
	public static void validateRequestId(final RequestData data, final String idFieldName, final String requestId)
			throws InvalidRequestDataException {
		Errors error = null;
		String message = null;
		Object dataId;
		// An empty path id skips the comparison. Otherwise the body id is compared by its string
		// form, so a numeric body value 42 matches path id 42.
		if (!StringUtils.isEmpty(requestId)) {
			if ((dataId = data.get(idFieldName)) == null) {
				error = Errors.INVALID_RECORD_ID;
				message = "Field id expected in the body, found empty or null value";
			} else if (!requestId.equals(dataId.toString())) {
				error = Errors.INVALID_RECORD_ID;
				message = "id field specified in body and request differ, they must be same";
			}
		}
		if (error != null) {
			throw new InvalidRequestDataException(error, "", message);
		}
	}

}
