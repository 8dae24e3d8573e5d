/*
 * Resolves a tenant by domain name through TenantDatabase, turning any exception into a SEVERE log
 * entry, so callers get null both when no tenant matches and when the lookup itself fails.
 */
package com.rennero.smart.api.multitenant;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultTenantManager implements TenantManager {
	private static final Logger logger = Logger.getLogger("DefaultTenantManager");

	@Override
	public Tenant findByDomainName(String tenantDomainName) {
		// Look up the tenant; failures are logged and yield null.
		Tenant tenant = null;
		try {
			tenant = TenantDatabase.getTenant(tenantDomainName);
		} catch (Exception e) {
			String logMsg = "Exception while getting Tenant info for : " + tenantDomainName;
			logger.log(Level.SEVERE, logMsg, e);
		}
		return tenant;
	}
}
