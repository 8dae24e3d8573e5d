/*
 * Stand-in for TenantInfo of the maker's shared library, which is not to be had: a tenant as
 * TenantUtil reads it from etcd.
 */
package com.rennero.raymedi.common.util;

public class TenantInfo {

	private String tenantDomainName;
	private int tenantStatus;
	private String dbURL;
	public String dbUserName;
	public String dbPassword;

	public String getTenantDomainName() {
		return tenantDomainName;
	}

	public void setTenantDomainName(String tenantDomainName) {
		this.tenantDomainName = tenantDomainName;
	}

	public int getTenantStatus() {
		return tenantStatus;
	}

	public void setTenantStatus(int tenantStatus) {
		this.tenantStatus = tenantStatus;
	}

	public String getDbURL() {
		return dbURL;
	}

	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}
}
