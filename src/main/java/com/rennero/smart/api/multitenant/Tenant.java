/*
 * Holds one tenant's record as filled by TenantDatabase: the tenants-table path sets every private
 * field through the setters, while the etcd path sets only domain name, status and the three
 * public connection fields.
 */
package com.rennero.smart.api.multitenant;

import java.util.Date;

public class Tenant
{
	/**
	 * Stays 0 for tenants loaded from etcd, since only the table lookup sets it.
	 */
	private int id;
	private String name;
	private String domainName;
	private String tenantReferenceId;
	private String dbHostName;
	private String dbCatalog;
	/**
	 * The only field besides the domain name that both lookup paths set, from the status column or
	 * from the etcd tenant info.
	 */
	private int status;
	private String email;
	/**
	 * The three dates are filled with ResultSet.getDate, so they carry a calendar date without a
	 * time of day.
	 */
	private Date expiryDate;
	private Date createdAt;
	private Date updatedAt;
	private int verticalId;
	private int marketId;
	private String timeZoneId;
	/**
	 * Kept as the raw string from the row; nothing here parses or checks it.
	 */
	private String timeZoneOffset;

	// Set when the tenant is retrieved from ETCD.
	public String dbURL;
	/**
	 * Together with dbURL, this stays null when the tenant comes from the tenants table, because
	 * only the etcd branch assigns these public fields.
	 */
	public String dbUserName;
	public String dbPassword;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getTenantReferenceId() {
		return tenantReferenceId;
	}
	public void setTenantReferenceId(String tenantReferenceId) {
		this.tenantReferenceId = tenantReferenceId;
	}
	public String getDbHostName() {
		return dbHostName;
	}
	public void setDbHostName(String dbHostName) {
		this.dbHostName = dbHostName;
	}
	public String getDbCatalog() {
		return dbCatalog;
	}
	public void setDbCatalog(String dbCatalog) {
		this.dbCatalog = dbCatalog;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Date getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	public Date getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	public Date getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	public int getVerticalId() {
		return verticalId;
	}
	public void setVerticalId(int verticalId) {
		this.verticalId = verticalId;
	}
	public int getMarketId() {
		return marketId;
	}
	public void setMarketId(int marketId) {
		this.marketId = marketId;
	}
	public String getTimeZoneId() {
		return timeZoneId;
	}
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
	public String getTimeZoneOffset() {
		return timeZoneOffset;
	}
	public void setTimeZoneOffset(String timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}
}
