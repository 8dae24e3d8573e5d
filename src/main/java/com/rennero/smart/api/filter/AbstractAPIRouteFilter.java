/*
 * Base servlet filter that gives each request's path an API version, stores the version, path,
 * HTTP method and resource as request attributes, then runs route, authentication and
 * authorization checks before passing the request down the chain. Subclasses supply the three
 * checks plus init and destroy. A failed check ends the request with 404, 401 or 403, an exception
 * from an identity check ends it with 500, and in those cases the chain is skipped.
 */
package com.rennero.smart.api.filter;

import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractAPIRouteFilter implements Filter {

	/**
	 * Group 1 is an optional leading "v<digits>" segment and group 2 is the rest, so "/v2/users"
	 * gives group 1 "v2".
	 */
	private static final Pattern pathWithVersionPattern = Pattern.compile("^/(v[0-9]+)?([/\\w]+)$");
	private static final Pattern resourceWithVersionPattern = Pattern.compile("^([/\\w]+)/(v[0-9]+)?$");
	
    private static final Pattern versionNumberPattern = Pattern.compile("v(\\d+)");
    private static final Pattern numericSegmentPattern = Pattern.compile("/(\\d+)");
    
    private static final Logger logger = Logger.getLogger("AbstractAPIRouteFilter.class");
    
	@Override
	public abstract void init(FilterConfig filterConfig) ;

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException, ServletException {

		long startTime = System.currentTimeMillis();
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse httpResponse = (HttpServletResponse) resp;
		
		String version = "";
		String pathPrefix = "";
		String pathInfo = httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo();  
		// The version is taken from pathInfo, then from the servlet path, then defaults to "v1";
		// pathInfo is rewritten only when it has no version of its own.
		if ((version = extractVersion(pathInfo)).length() == 0) {
			if ((version = extractVersion(httpRequest.getServletPath())).length() == 0) {
				version = "v1";
			}
			// setting version
			String[] arr = pathInfo.split("/");
			pathPrefix = "";
			// A "/<digits>" segment anywhere in the path means the version goes before the last
			// two segments instead of the last one: "/users/42" splits to ["", "users", "42"],
			// index 1, prefix "/", giving "/v1/users/42"; "/users" gives "/v1/users".
			Matcher m = numericSegmentPattern.matcher(pathInfo);
			boolean hasNumericSegment = m.find();
			int index = hasNumericSegment ? (arr.length - 2) : (arr.length - 1);
			for (int i = 0; i < index; i++) {
				pathPrefix += arr[i] + "/";
			}
			
			if(hasNumericSegment) {
				pathInfo = pathPrefix +  version + "/" + arr[arr.length - 2] + "/" + arr[arr.length - 1] ;
			} else {
				pathInfo = pathPrefix + version + "/" + arr[arr.length - 1];
			}
		}
		// PATH_INFO holds the versioned path, while getPathInfo() still returns the unchanged
		// value, which is what the timing log prints.
		req.setAttribute("API_VERSION", version);
		req.setAttribute("PATH_INFO", pathInfo);
		
		String httpMethod = APIUtils.getHttpMethod(httpRequest);
		// setting http method into the request
		req.setAttribute("HTTP_METHOD", httpMethod);
		
		if (!isRouteValid(httpMethod, pathInfo)) {
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// The resource is the first segment after the version: "/v1/users/42" splits into ["/",
		// "users/42"], giving "users". Index 1 exists only when pathInfo contains a version
		// followed by "/".
		String[] splitPath = pathInfo.split("v(\\d+)/");
		String resource = splitPath[1].split("/")[0];
		req.setAttribute("API_RESOURCE", resource);
		
		// Authentication runs before authorization, so an unauthenticated caller gets 401 rather
		// than 403, and each check runs only when APIRoutes requires it for this resource and
		// method.
		if (APIRoutes.isAuthenticationRequired(resource, httpMethod)) {
		    try {
				if (!isAuthenticatedUser(httpRequest)) {
					httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while checking if user is Authenticated to " + httpMethod +" '"+resource +"': ", e);
				httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			} 
		}
		
		if (APIRoutes.isAuthorizationRequired(resource, httpMethod)) {
		    try {
				if (!isAuthorizedUser(httpRequest)) {
					httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while checking if user is Authorized to " + httpMethod +" '"+ resource +"': ", e);
				httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			} 
		}
		
		filterChain.doFilter(req, resp);
		
		// Only requests that reached the chain are timed; early rejections return before this
		// point.
		long stopTime = System.currentTimeMillis();
		logger.log(Level.INFO, " =============== Request filter time : " + (stopTime - startTime) + " milliseconds. : " + httpRequest.getPathInfo());
	}

	@Override
	public abstract void destroy() ;

	protected abstract boolean isRouteValid(String httpMethod, String path);
	
	protected abstract boolean isAuthenticatedUser(HttpServletRequest httpServletRequest) throws Exception;
	
	protected abstract boolean isAuthorizedUser(HttpServletRequest httpServletRequest) throws Exception;

	//static methods.
	private static String extractVersion(String path) {
		// Returns the version found in path, or "" if there is none: "/v2/users" yields "v2" from
		// group 1, while "/users/42" yields "".
		String version = "";
		Matcher matcher = pathWithVersionPattern.matcher(path);
		Matcher resourceMatcher = resourceWithVersionPattern.matcher(path);
		if (matcher.matches()) {
			if (matcher.group(1) != null) {
				version = matcher.group(1);
			} else {
				// With no leading version, group 2 with "api/" removed is searched for
				// "v<digits>". If one is found, the leading segments are joined with "/": all of
				// them when "api/" was present, otherwise all but the last one, or all but the
				// last two when there is a numeric segment.
				Matcher m = versionNumberPattern.matcher(matcher.group(matcher.groupCount()).replace("api/", ""));
                if (m.find()) {
                    String arr[] = matcher.group(matcher.groupCount()).replace("api/", "").split("/");
                    int index = (matcher.group(matcher.groupCount()).contains("api/")) ? arr.length : 
                        ((numericSegmentPattern.matcher(matcher.group(matcher.groupCount()).replace("api/", ""))).find()) ? arr.length - 2 : arr.length-1;
                    for (int i = 0; i < index; i++) {
                        version += arr[i] + "/";
                    }
                    version = version.substring(0, version.length() - 1);
                }
			}
		} else if (resourceMatcher.matches() && (resourceMatcher.group(resourceMatcher.groupCount()) != null)) {
			version = resourceMatcher.group(resourceMatcher.groupCount());
		}
		return version;

	}
}
