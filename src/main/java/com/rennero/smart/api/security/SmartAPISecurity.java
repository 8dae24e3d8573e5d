/*
 * Authenticates API requests from a session login or an X-Auth-Token header, and authorizes them
 * against per-role permission tables in the tenant's database. isAuthenticatedUser stores the
 * resolved login as the LOGIN_ID request attribute, which isAuthorizedUser reads, so
 * authentication must run first on the same request. Authorization also needs the HTTP_METHOD and
 * API_RESOURCE request attributes to be set by the caller.
 */
package com.rennero.smart.api.security;

import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.db.ConnectionFactory;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class SmartAPISecurity implements APISecurity {

	@Override
	public boolean isAuthenticatedUser(final HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession();
		String loginId = null;
		if(session != null) {
			loginId = (String) session.getAttribute("LOGIN_ID");
		}
		
		String authKey = request.getHeader("X-Auth-Token");
		if(StringUtils.isEmpty(loginId) && StringUtils.isEmpty(authKey)) {
			return false;
		}

		// A session login takes precedence over any token and needs no database lookup.
		if(!StringUtils.isEmpty(loginId)) {
			request.setAttribute("LOGIN_ID", loginId);
			return true;
		}
		
		Connection connection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The token is matched against view_users in the request's tenant database; an unknown
			// token fails authentication.
			connection = ConnectionFactory.getDataSource().getConnection(APIUtils.getTenant(request));
			pst = connection.prepareStatement("SELECT user_id AS LOGIN_ID FROM view_users WHERE api_token=?");
			pst.setString(1, authKey);
			rs = pst.executeQuery();
			if(rs.next()) {
				request.setAttribute("LOGIN_ID", rs.getString("LOGIN_ID"));
			} else {
				return false;
			}
		} finally {
			// This also runs on the early false return, so the connection is released on every
			// path.
			DBUtils.closeDBObjects(connection, pst, rs);
		}
		return true;
	}

	@Override
	public boolean isAuthorizedUser(final HttpServletRequest request) throws Exception {
		String loginId = (String) request.getAttribute("LOGIN_ID");
		if(StringUtils.isEmpty(loginId)) {
			return false;
		}
		
		String method = (String) request.getAttribute("HTTP_METHOD");
		String apiResource = (String) request.getAttribute("API_RESOURCE");
		
		Connection connection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			connection = ConnectionFactory.getDataSource().getConnection(APIUtils.getTenant(request));
			// simpler way of checking for authorization
			pst = connection.prepareStatement("SELECT perms.OPERATION_POST, perms.OPERATION_PUT"
					+ ",perms.OPERATION_GET,perms.OPERATION_DELETE"
					+ " FROM smart_api_permissions perms"
					+ " INNER JOIN smart_api_resources resources ON resources.id = perms.resource_id"
					+ " INNER JOIN view_users users ON users.role_id = perms.role_id"
					+ " WHERE users.user_id = ? AND resources.resource_name = ?");
			pst.setString(1, loginId);
			pst.setString(2, apiResource);
			rs = pst.executeQuery();
			// A matching permissions row decides alone: with HTTP_METHOD "GET" the OPERATION_GET
			// column must equal 1, and a method with no matching column makes getInt throw.
			if(rs.next()) {
				return rs.getInt("OPERATION_"+method)==1;
			}

			// fall back to regular permission check with the role of the user
			return APIRoutes.isRolePermitted(getRoleName(connection, loginId), apiResource, method);
		}
		finally {
			DBUtils.closeDBObjects(connection, pst, rs);
		}		
	}

    /**
     * Looks up the user's role name on the caller's connection and returns null when no user row
     * matches. Only its statement and result set are closed, leaving the connection to the caller.
     */
    private static String getRoleName(Connection connection, String loginId) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = connection.prepareStatement("SELECT role_name FROM view_users WHERE user_id = ?");
            pst.setString(1, loginId);
            rs = pst.executeQuery();
            if (rs.next()) {
                return rs.getString("role_name");
            }
            return null;
        } finally {
            DBUtils.closeDBObjects(null, pst, rs);
        }
    }
}
