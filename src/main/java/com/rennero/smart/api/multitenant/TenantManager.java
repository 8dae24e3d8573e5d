/*
 * Contract for resolving a tenant from its domain name.
 */
package com.rennero.smart.api.multitenant;

public interface TenantManager {
	Tenant findByDomainName(String domainName);
	
}
