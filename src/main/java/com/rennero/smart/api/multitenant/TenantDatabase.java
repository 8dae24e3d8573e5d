/*
 * Loads a tenant by domain name from one of two sources chosen by SetupConfig.MULTI_TENANT_TYPE:
 * etcd-backed tenant info from TenantUtil when it is 1, otherwise a search on the tenants
 * resource's table. Both paths return null when nothing matches, and exceptions from either reach
 * the caller. The tenant resource metadata is fetched once, at class initialization, and shared by
 * every query.
 */
package com.rennero.smart.api.multitenant;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.TenantInfo;
import com.rennero.raymedi.common.util.TenantUtil;
import com.rennero.smart.api.core.APIResource;
import com.rennero.smart.api.db.ConnectionFactory;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessor;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public final class TenantDatabase {
	/**
	 * Its root segment supplies the table name, the domainName attribute for the search, and the
	 * segment the DataAccessor reads.
	 */
	private static Resource tenantResource = APIResource.getResource("v1", "tenants");
	private TenantDatabase() {
	}

	public static Tenant getTenant(String tenantDomainName) throws Exception {
	    // Any other value falls through to the SQL lookup below.
	    if(SetupConfig.MULTI_TENANT_TYPE == 1){
            Tenant tenant = null;
	        TenantInfo tenantInfo = TenantUtil.getTenantByDomainNameUsingEtcd(tenantDomainName);
	        // Only domain name, status and connection details are copied; every other field keeps
	        // its default, such as id 0 and name null.
	        if(tenantInfo != null){
	            tenant = new Tenant();
	            tenant.setDomainName(tenantInfo.getTenantDomainName());
	            tenant.setStatus(tenantInfo.getTenantStatus());

                tenant.dbURL = tenantInfo.getDbURL();
                tenant.dbUserName = tenantInfo.dbUserName;
                tenant.dbPassword = tenantInfo.dbPassword;
            }
            return tenant;
        }


        // Sized for the single condition added next: domainName equal to the given value.
        List<Search> searches = new ArrayList<>(1);
		Segment tenantSegment = tenantResource.getRootSegment();
		searches.add(new Search(tenantSegment.getTableNameForGet(), tenantSegment.getAttributeByName("domainName"), "=",
				tenantDomainName, "AND"));
		return queryTenant(searches);
	}

	private static Tenant queryTenant(List<Search> searches) throws Exception {
		Connection connection = null;
		DataAccessor accessor = null;
		ResultSet resultSet = null;
		Tenant tenant = null;
		try {
			connection = ConnectionFactory.getDataSource().getConnection(null);
			// Query the tenants resource for the first matching row
			accessor = new DataAccessor(tenantResource.getRootSegment(), connection);
			// Only one row is read below, so if several rows share a domain name the rest are
			// ignored without error.
			resultSet = accessor.findAll(null, searches, null, 0, 1);

			// With no row, tenant stays null and getTenant returns it unchanged.
			if (resultSet.next()) {
				tenant = new Tenant();
				tenant.setId(resultSet.getInt("id"));
				tenant.setName(resultSet.getString("name"));
				tenant.setDomainName(resultSet.getString("domainName"));
				tenant.setDbHostName(resultSet.getString("dbHostName"));
				tenant.setDbCatalog(resultSet.getString("dbCatalog"));
				tenant.setEmail(resultSet.getString("email"));
				tenant.setStatus(resultSet.getInt("status"));
				tenant.setCreatedAt(resultSet.getDate("createdAt"));
				tenant.setUpdatedAt(resultSet.getDate("updatedAt"));
				tenant.setExpiryDate(resultSet.getDate("expiryDate"));
				tenant.setTenantReferenceId(resultSet.getString("tenantReferenceId"));
				tenant.setVerticalId(resultSet.getInt("verticalId"));
				tenant.setMarketId(resultSet.getInt("marketId"));
				tenant.setTimeZoneId(resultSet.getString("timeZoneId"));
				tenant.setTimeZoneOffset(resultSet.getString("timeZoneOffset"));
			}
		} finally {
			// Runs whether the query succeeds or throws, closing in reverse order of opening; the
			// null checks cover a failure before the accessor or connection was created.
			DBUtils.closeResultSet(resultSet);
			if (accessor != null) {
				accessor.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return tenant;
	}
}
