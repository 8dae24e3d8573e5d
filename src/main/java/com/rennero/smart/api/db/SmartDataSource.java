/*
 * Opens JDBC connections for a tenant, picking one of three paths from global settings in
 * SetupConfig and ConnectionUtil. A direct URL connection is used with the tenant's own
 * credentials, a ConnectionUtil connection is used for a catalog when databaseType is 5, and
 * otherwise a JNDI DataSource is looked up and switched to the tenant's catalog.
 */
package com.rennero.smart.api.db;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.multitenant.Tenant;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class SmartDataSource implements DataSourceProvider {

	/**
	 * When a catalog is given and ConnectionUtil.databaseType is 5, the JNDI lookup is skipped
	 * entirely. Every failure, including naming errors, comes back wrapped in an SQLException.
	 */
	private Connection openConnection(String jndiName,
			String catalogName) throws SQLException {

		try{
			if (ConnectionUtil.databaseType == 5 && !StringUtils.isEmpty(catalogName)) {
				return ConnectionUtil.getConnection();
			}

			InitialContext initContext = new InitialContext();
			DataSource ds = ConnectionUtil.getDataSource( initContext, jndiName);
			Connection connection = ds.getConnection();
			// The catalog is set only when one is given, so a null tenant gets the DataSource's
			// default catalog.
			if (!StringUtils.isEmpty(catalogName) && connection != null) {
				try {
					connection.setCatalog(catalogName);
				} catch (SQLException e) {
					connection.close();
					throw e;
				}
			}
			return connection;
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
    public Connection getConnection(Tenant tenant) throws SQLException {
		// With no JNDI name given, "jdbc/mydb" is used.
		return getConnection(tenant, "jdbc/mydb");
	}

	@Override
	public Connection getConnection(Tenant tenant, String jndiName) throws SQLException {
		// The tenant's own URL and credentials are used only when multi-tenancy is enabled,
		// MULTI_TENANT_TYPE is 1 and a tenant is present; all other cases fall through to
		// openConnection.
		if (SetupConfig.IS_MULTI_TENANT_ENABLED && SetupConfig.MULTI_TENANT_TYPE == 1 && tenant != null) {
			return ConnectionUtil.getConnectionByURL(tenant.dbURL, tenant.dbUserName, tenant.dbPassword);
		}
		return openConnection(jndiName, tenant == null ? null : tenant.getDbCatalog());
	}
}
