/*
 * Returns the time zone ID carried on the request; the connection argument is not consulted.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.core.APIRequest;

import java.sql.Connection;

public class DefaultTimeZoneProvider implements TimeZoneProvider {
  
  @Override
  public String getTimeZoneId(Connection connection, APIRequest apiRequest) {
    return apiRequest.getTenantTimeZoneId();
  }

}
