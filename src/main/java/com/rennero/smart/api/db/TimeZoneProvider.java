/*
 * Hook that resolves a time zone id for an API request, given an open connection.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.core.APIRequest;

import java.sql.Connection;

public interface TimeZoneProvider {

	/**
	 * Hook method to get the time zone id for the given API request.
	 */
	public String getTimeZoneId(Connection connection, APIRequest apiRequest);

}
