/*
 * Concrete route filter with empty init and destroy that hands its route check to APIRoutes and
 * both identity checks to the security object from APIDefaults, which it looks up again on every
 * call.
 */
package com.rennero.smart.api.filter;

import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.util.APIDefaults;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

public final class SmartAPIRouteFilter extends AbstractAPIRouteFilter {

	@Override
	protected final boolean isAuthenticatedUser(
			HttpServletRequest httpServletRequest) throws Exception {
		return APIDefaults.getAPISecurity().isAuthenticatedUser(httpServletRequest);
	}

	@Override
	protected final boolean isAuthorizedUser(HttpServletRequest httpServletRequest)
			throws Exception {
		return APIDefaults.getAPISecurity().isAuthorizedUser(httpServletRequest);
	}

	@Override
	protected final boolean isRouteValid(String httpMethod, String path) {
		return APIRoutes.isRouteValid(httpMethod, path);
	}

	@Override
	public final void destroy() {
		
	}

	@Override
	public final void init(FilterConfig filterConfig) {
		
	}

}
